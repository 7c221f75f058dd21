/*
 * Shows a drill-down of locations as a grid, one level per activity instance, chosen by how many
 * query strings arrived in the intent. With none it lists top-level areas in 2 columns of at least
 * 20 cells; with one it lists that area's districts, and with two that district's cities, in 3
 * columns of at least 45 cells. Each resume sends the query to the search worker, and its answer
 * is posted to the UI thread and handed to the adapter, which pads the list with blank entries. A
 * tap either adds the city through the weather service or starts another instance with a longer
 * query, and an OK result is passed back up the chain. The activity and its adapter share
 * mFillRemainBlankCount to tell real cells from padding.
 */
package com.lge.sizechangable.weather.platform.activity;

import android.app.Activity;
import android.app.ActionBar;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import com.lge.lgdynamicactionbar.AppBarLayout;
import com.lge.sizechangable.weather.platform.R;
import com.lge.sizechangable.weather.platform.dataholder.SimpleCityInfo;
import com.lge.sizechangable.weather.platform.util.WLog;
import com.lge.sizechangable.weather.platform.worker.RequestSearchListener;

import java.util.ArrayList;

public class WeatherActivity_FindCityGrid extends WeatherSearchClient
		implements WeatherFragment_Dialog.Callback {

	private static final String TAG = "FindCityGrid";
	/**
	 * Stands in when the intent has no query extra, so the length checks below never meet null.
	 */
	private static final String[] EMPTY_QUERY_STRINGS = {};
	/**
	 * Intent extra holding the path chosen so far; its length (0, 1 or 2) selects the level shown.
	 */
	private static final String KEY_QUERY_STRINGS = "Weather.QueryStrings";
	/**
	 * Grid position picked at the top level, forwarded unchanged to deeper levels and only logged
	 * here.
	 */
	private static final String GRID_SELECT_CITY_INDEX = "Weather.QueryInteger.CityIndex";

	private GridView mCityGridView = null;
	private int _appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	/**
	 * Set once in initViews to 2 or 3; setHolders uses it to pad to a full row and getView uses it
	 * to pick cell backgrounds.
	 */
	private int mGridNumberOfColumns = 0;
	/**
	 * Count of trailing placeholder entries, written by the adapter's setHolders and read by the
	 * click listener, isEnabled and getView to tell padding from real cells.
	 */
	private int mFillRemainBlankCount = 0;
	/**
	 * Minimum cell count at the top level.
	 */
	private final int mGridCellCountOf20 = 20;
	/**
	 * Minimum cell count at the district and city levels.
	 */
	private final int mGridCellCountOf45 = 45;
	private int mGridCount = 0;
	private int mGridSelectCityIndex = -1;

	private String[] mQueryStrings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindPlatformService();

		if (getResources() != null) {
			setRequestedOrientation(getResources().getInteger(
					R.integer.manifest_screen_orientation_config));
		} 
		setContentView(R.layout.weather_activity_findcity_grid);

		setDynamicActionbarSetting();

		// Default result, so leaving by Back or Up reports cancel; only onActivityResult replaces
		// it.
		setResult(Activity.RESULT_CANCELED);

		mDialogManager = WeatherFragment_Dialog
				.createManager(WeatherActivity_FindCityGrid.this);

		mQueryStrings = getIntent().getStringArrayExtra(KEY_QUERY_STRINGS);
		if (mQueryStrings == null) {
			mQueryStrings = EMPTY_QUERY_STRINGS;
		}

		_appWidgetId = getIntent().getIntExtra(
				AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);

		mGridSelectCityIndex = getIntent().getIntExtra(GRID_SELECT_CITY_INDEX,
				-1);
		WLog.d(TAG, "mGridSelectCityIndex [" + mGridSelectCityIndex + "]");

		initViews();
	}

	private void setDynamicActionbarSetting() {
		AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);

		if (appBarLayout != null) {
			appBarLayout.setExpanded(false);
			appBarLayout.setAppBarTitle(getString(R.string.sp_add_city_NORMAL_PrDdefault));
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setActionBar(toolbar);
			getActionBar().setDisplayShowTitleEnabled(false);
		}
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		WLog.d(TAG, "onResume");
		// The query runs again on every resume, including the return from a deeper level, so the
		// grid is rebuilt each time.
		doQuery(mQueryStrings);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unBindPlatformService();
		super.onDestroy();
		WLog.d(TAG, "onDestroy");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		// Finishes only this level; the previous grid sees RESULT_CANCELED.
		case android.R.id.home: // Action Bar Up Button
			finish();
			result = true;
			break;
		default:
			break;
		}
		return result;
	}

	@Override
	public Dialog onDialogCreate(final int id, Bundle args) {
		WLog.d(TAG, "onDialogCreate");
		Dialog dialog = null;
		switch (id) {
		// DIALOG_LOADING is the loading spinner that doAddCity shows.
		case DIALOG_LOADING:
			String message = getString(R.string.sp_loading2_NORMAL);
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(message);
			progress.setIndeterminate(true);
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Back dismisses the spinner through the manager; returning false leaves the dialog's
			// own key handling in place.
			progress.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						mDialogManager.dismiss(id);
						break;
					}
					return false;
				}
			});
			dialog = progress;
			break;
		default:
			break;
		}
		return dialog;
	}

	@Override
	public void onDialogCancel(DialogInterface dialog, int id, Bundle args) {
		WLog.d(TAG, "onDialogCancel");
	}

	@Override
	public void onDialogDismiss(DialogInterface dialog, int id, Bundle args) {
		WLog.d(TAG, "onDialogDismiss");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		WLog.d(TAG, "onActivityResult resultCode [" + resultCode
				+ "] RESULT_OK [" + Activity.RESULT_OK + "]");
		// A deeper level finished with OK, so its data is passed up and this level closes too,
		// letting the whole chain unwind to the first caller.
		if (resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}

	private void initViews() {
		TextView currentWorkingPath = (TextView) findViewById(R.id.findcity_grid_current_working_path);
		String pathLable = getCurrentWorkingPathLabel(mQueryStrings);
		currentWorkingPath.setText(pathLable);

		mCityGridView = (GridView) findViewById(R.id.findcity_gridview_large);

		// Example: no query gives 20 cells in 2 columns; one or two strings give 45 cells in 3
		// columns.
		mGridCount = (mQueryStrings.length == 0) ? mGridCellCountOf20
				: mGridCellCountOf45;

		mGridNumberOfColumns = (mQueryStrings.length == 0) ? 2 : 3;

		mCityGridView
				.setNumColumns((mQueryStrings.length == 0) ? 2 : 3);

		// The adapter starts empty; refreshViews fills it once the search answers.
		mCityGridView.setAdapter(new GridViewAdapter(this, null, mQueryStrings));

		mCityGridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Only positions below the cell count minus the blank count respond; this
						// must stay in step with isEnabled and getView, which use the same threshold.
						if ((parent.getAdapter().getCount() - mFillRemainBlankCount) > position) {
							final SimpleCityInfo wInfo = (SimpleCityInfo) parent
									.getAdapter().getItem(position);

							String cityName = ((TextView) view
									.findViewById(R.id.findcity_grid_item_city))
									.getText().toString();

							// A city is added at the city level, or at the district level when the
							// district name equals the city name, because such an entry opens no
							// further level.
							if (mQueryStrings.length == 2
									|| (mQueryStrings.length == 1 && wInfo.mDistrict
											.equalsIgnoreCase(wInfo.mCityName))) {
								// cityName comes from the cell's text, so the toast shows what
								// getCityName displayed, placeholder text included.
								doAddCity(wInfo.mLocationID, cityName, position);
								sendLDbIntentCityList();
							} else {
								Intent i = new Intent(view.getContext(),
										WeatherActivity_FindCityGrid.class);
								// Top level passes the tapped area and records its position;
								// district level appends the district and forwards the recorded
								// position.
								if (mQueryStrings.length == 0) {
									i.putExtra(
											KEY_QUERY_STRINGS,
											new String[] { wInfo.mAdminArea });
									i.putExtra(GRID_SELECT_CITY_INDEX, position);
								} else if (mQueryStrings.length == 1) {
									i.putExtra(
											KEY_QUERY_STRINGS,
											new String[] { mQueryStrings[0],
													wInfo.mDistrict });
									i.putExtra(GRID_SELECT_CITY_INDEX,
											mGridSelectCityIndex);
								}

								try {
									i.putExtra(
											AppWidgetManager.EXTRA_APPWIDGET_ID,
											_appWidgetId);
									// Request code 0; the outcome is handled in onActivityResult.
									startActivityForResult(i, 0);
								} catch (ActivityNotFoundException e) {
									e.printStackTrace();
								}
							}
						}
					}
				});

		mCityGridView
				.setSelector(R.drawable.lg_weather_selector_findcity_grid_button_item);
	}

	/**
	 * Example: for {"A", "B"} the label is the root string followed by " > A > B"; an empty array
	 * gives the root string alone.
	 */
	private String getCurrentWorkingPathLabel(String[] queryStrings) {
		String path = getString(R.string.sp_Korea_NORMAL);
		for (String queryString : queryStrings) {
			path += " > " + queryString;
		}
		WLog.dh(TAG, "current working path: " + path);
		return path;
	}

	private void refreshViews(ArrayList<SimpleCityInfo> wInfos,
			String[] queryStrings) {
		// The query strings stored by the adapter are replaced with the keys returned by the
		// search, not the ones this activity sent.
		GridViewAdapter adapter = (GridViewAdapter) mCityGridView.getAdapter();
		adapter.setHolders(wInfos, queryStrings);
	}

	public class GridViewAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;
		private ArrayList<SimpleCityInfo> mWeatherInfos;
		private String[] mQueryStrings;

		/**
		 * A null list or query becomes empty, so getCount is 0 until the first result arrives.
		 */
		GridViewAdapter(Context context, ArrayList<SimpleCityInfo> wInfos,
				String[] queryStrings) {
			mWeatherInfos = (wInfos != null) ? wInfos
					: new ArrayList<SimpleCityInfo>();
			if (wInfos != null) {
				WLog.d(TAG, "holders [" + wInfos.size() + "]");
			} else {
				WLog.d(TAG, "holders [" + 0 + "]");
			}
			mQueryStrings = (queryStrings != null) ? queryStrings
					: EMPTY_QUERY_STRINGS;
			mInflater = LayoutInflater.from(context);
			mContext = context;
		}

		/**
		 * Pads the list in place to at least mGridCount, or else to a full last row. Example: 13
		 * results at the top level give 20 - 13 = 7 blanks; 47 results in 3 columns give 47 % 3 =
		 * 2, so 1 blank makes 48; exactly 45 results get none.
		 */
		void setHolders(ArrayList<SimpleCityInfo> wInfos, String[] queryStrings) {
			WLog.d(TAG, "holders [" + wInfos.size() + "]");
			int holder_size = wInfos.size();

			// Reset on every call so padding from an earlier result does not carry over.
			mFillRemainBlankCount = 0;

			if (holder_size < mGridCount) {
				mFillRemainBlankCount = mGridCount - holder_size;
			} else if (holder_size > mGridCount) {
				if ((holder_size % mGridNumberOfColumns) > 0) {
					mFillRemainBlankCount = mGridNumberOfColumns
							- (holder_size % mGridNumberOfColumns);
				}
			}

			for (int i = 0; i < mFillRemainBlankCount; ++i) {
				wInfos.add(new SimpleCityInfo());
			}

			mWeatherInfos = wInfos;
			mQueryStrings = queryStrings;
			notifyDataSetChanged();
		}

		/**
		 * The field shown follows the depth: area at the top level, district with one string, city
		 * name with two.
		 */
		String getCityName(SimpleCityInfo data) {
			String cityName;
			if (mQueryStrings.length == 0) {
				cityName = data.mAdminArea;
			} else if (mQueryStrings.length == 1) {
				cityName = data.mDistrict;
			} else {
				cityName = data.mCityName;
			}

			// An empty name falls back to a fixed placeholder text so the cell is never blank.
			if (TextUtils.isEmpty(cityName)) {
				cityName = "영문 도시명 없음(K weather에 요청해야 함)";
			}
			return cityName;
		}

		@Override
		public int getCount() {
			return mWeatherInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return mWeatherInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// Padding cells are disabled, so they take no clicks or selector state.
			return ((getCount() - mFillRemainBlankCount) > position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views may have held a real or a blank cell, so text, color and background
			// are all set again below.
			if (null == convertView) {
				convertView = mInflater.inflate(
						R.layout.weather_activity_findcity_grid_item_0,
						parent, false);
			}
			RelativeLayout gridItem = (RelativeLayout) convertView
					.findViewById(R.id.findcity_grid_item);
			TextView tvCity = (TextView) convertView
					.findViewById(R.id.findcity_grid_item_city);

			if ((getCount() - mFillRemainBlankCount) > position) {
				SimpleCityInfo data = mWeatherInfos.get(position);
				tvCity.setText(getCityName(data));
			} else {
				tvCity.setText(" ");
			}

			tvCity.setTextColor(mContext
					.getColorStateList(R.drawable.lg_weather_selector_findcity_grid_text_item));
			// The column decides the background piece; for example, position 7 in 3 columns gives
			// 7 % 3 = 1, the center piece.
			if (mGridNumberOfColumns == 2) {
				switch (position % mGridNumberOfColumns) {
				case 0:
					gridItem.setBackgroundResource(R.drawable.tablet_map_city_normal_left2);
					break;
				case 1:
					gridItem.setBackgroundResource(R.drawable.tablet_map_city_normal_right2);
					break;
				default:
					break;
				}
			} else {
				switch (position % mGridNumberOfColumns) {
				case 0:
					gridItem.setBackgroundResource(R.drawable.tablet_map_city_normal_left);
					break;
				case 1:
					gridItem.setBackgroundResource(R.drawable.tablet_map_city_normal_center);
					break;
				case 2:
					gridItem.setBackgroundResource(R.drawable.tablet_map_city_normal_right);
					break;
				default:
					break;
				}
			}
			return convertView;
		}
	}

	private void doQuery(String queryStrings[]) {
		// The answer arrives later through the listener built in initSearchListener.
		mSearchWorker.requestSearch(queryStrings);
	}

	private void doAddCity(String cityID, String cityName, int position) {
		// A city already saved only shows a toast; no request is sent.
		if (mPlatformUtils.isExist(cityID)) {
			Toast.makeText(
					WeatherActivity_FindCityGrid.this,
					getString(R.string.sp_weather_already_exists3_NORMAL,
							cityName), Toast.LENGTH_SHORT).show();
		} else {
                        mDialogManager.show(DIALOG_LOADING,
					null, false);
			keepDefaultLoadingTime();
			try {
				// The spinner stays up until the service's answer reaches mWeahterInfoListener.
				mWeatherService.requestCityByLocationId(mWeahterInfoListener,
						cityID, getPackageName());
			} catch (RemoteException e) {
				e.printStackTrace();
				// No answer will come, so the spinner goes now.
				mDialogManager.dismiss(DIALOG_LOADING);
			}
		}
	}
    
    @Override
    protected RequestSearchListener initSearchListener() {
        // The array variant carries grid results; it posts them to the UI thread before the
        // adapter is touched.
        return new RequestSearchListener() {
            @Override
            public void onResult(final String[] keys, final ArrayList<SimpleCityInfo> wInfos,
                    int status) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshViews(wInfos, keys);
                    }
                });
            }

            // The single-key variant is ignored by this screen.
            @Override
            public void onResult(String key, ArrayList<SimpleCityInfo> wInfos, int status) {
                //not implemented
            }
        };
    }
}
