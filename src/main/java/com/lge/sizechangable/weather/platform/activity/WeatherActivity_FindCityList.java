/*
 * Shows one level of a drill-down location picker. The query path arrives in the launching intent,
 * and each onResume sends it to the inherited search worker. The listener from initSearchListener
 * then pushes the returned list into CityListAdapter on the UI thread. Tapping a row either adds
 * that location through the bound weather service behind a loading dialog, or opens another
 * instance of this activity one level deeper with a longer path. A RESULT_OK from a deeper level
 * is passed up and this level finishes too, so a completed pick closes the whole chain. Row taps
 * act only when the ACCU provider is in use and the Korea target is set.
 */
package com.lge.sizechangable.weather.platform.activity;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import com.lge.lgdynamicactionbar.AppBarLayout;
import com.lge.sizechangable.weather.platform.R;
import com.lge.sizechangable.weather.platform.dataholder.SimpleCityInfo;
import com.lge.sizechangable.weather.platform.util.Utils;
import com.lge.sizechangable.weather.platform.util.WLog;
import com.lge.sizechangable.weather.platform.worker.RequestSearchListener;

import java.util.ArrayList;

public class WeatherActivity_FindCityList extends WeatherSearchClient implements WeatherFragment_Dialog.Callback {

    /**
     * Id of the only dialog this activity builds; WeatherFragment_Dialog turns it into the
     * fragment tag suffix and hands it back as which in onDialogCreate.
     */
    private static final int DIALOG_LOADING = 0;

    /**
     * Intent extra holding the query path, whose length is the list depth: 0 lists admin areas, 1
     * lists districts under mQueryStrings[0], 2 lists city names.
     */
    private static final String KEY_QUERY_STRINGS = "Weather.QueryStrings";
    /**
     * Shared empty path used when the extra is missing, so later code can read length without a
     * null check.
     */
    private static final String[] EMPTY_QUERY_STRINGS = new String[] {};

    private ListView mCityListView;
    private String[] mQueryStrings;
    /**
     * Widget id from the launching intent, passed on to every deeper level; it becomes
     * AppWidgetManager.INVALID_APPWIDGET_ID when the extra is absent.
     */
    private int _appWidgetId = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        WLog.d("SearchClient", "onCreate()");

        super.onCreate(savedInstanceState);

        // Binding is asynchronous: the service reaches mWeatherService later through
        // WeatherClient's connection callback, not before the views are built.
        bindPlatformService();

        if (getResources() != null) {
			setRequestedOrientation(getResources().getInteger(R.integer.manifest_screen_orientation_config));
        }
        setContentView(R.layout.weather_activity_findcity_list);
        // Canceled stays the answer unless a later setResult replaces it, such as the forwarded
        // RESULT_OK in onActivityResult.
        setResult(RESULT_CANCELED);

        setDynamicActionbarSetting();

        // Requires this activity to implement WeatherFragment_Dialog.Callback, which createManager
        // checks.
        mDialogManager = WeatherFragment_Dialog.createManager(this);

        mQueryStrings = getIntent().getStringArrayExtra(KEY_QUERY_STRINGS);
        if (mQueryStrings == null) {
            mQueryStrings = EMPTY_QUERY_STRINGS;
        }
        _appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        // Runs after mQueryStrings is set, because both the path label and the adapter read it.
        initViews();
    }

    /**
     * Collapses the app bar under a fixed add-city title, hides the toolbar's own title, and
     * enables the up arrow that onOptionsItemSelected handles.
     */
    private void setDynamicActionbarSetting() {
        AppBarLayout appBar = (AppBarLayout) findViewById(R.id.app_bar);
        if (appBar != null) {
            appBar.setExpanded(false);
            appBar.setAppBarTitle(getString(R.string.sp_add_city_NORMAL_PrDdefault));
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
        // Queries on every resume, not only on create, so the list is requested again after coming
        // back from a deeper level.
        doQuery(mQueryStrings);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
    	// Unbinds before super.onDestroy sets isDestroyed; a connection that completes later is
    	// released by WeatherClient because the flag is then true.
    	unBindPlatformService();
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The up arrow closes only this level; earlier levels stay open beneath it.
            case android.R.id.home: {
                this.finish();
                handled = true;
                break;
            }
        }

        return handled;
    }

    @Override
    public Dialog onDialogCreate(final int which, Bundle args) {
        Dialog dialog = null;
        switch (which) {
            case DIALOG_LOADING: {
                String message = getString(R.string.sp_loading2_NORMAL);
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(message);
                progress.setIndeterminate(true);
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progress.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // doAddCity shows this dialog as not cancelable, so Back would not close
                        // it; dismissing by id here ends the wait, and returning false leaves the
                        // event to the dialog's normal handling.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            mDialogManager.dismiss(which);
                            return false;
                        } else {
                            return false;
                        }
                    }
                });
                dialog = progress;
                break;
            }
        }
        return dialog;
    }

    @Override
    public void onDialogCancel(DialogInterface dialog, int which, Bundle args) {
    }

    @Override
    public void onDialogDismiss(DialogInterface dialog, int which, Bundle args) {
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Any other result, including Back from the deeper level, keeps this level open.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Sets the path label, attaches an empty adapter that refreshViews fills later, and wires the
     * row taps that drive the drill-down.
     */
    private void initViews() {
        TextView currentWorkingPath = (TextView) findViewById(R.id.findcity_current_working_path);
        String currentWorkingPathLabel = getCurrentWorkingPathLabel(mQueryStrings);
        currentWorkingPath.setText(currentWorkingPathLabel);

        // Starts with no rows; getCount is 0 until the first search result reaches setHolders.
        CityListAdapter adapter = new CityListAdapter(mContext, null, mQueryStrings);
        mCityListView = (ListView) findViewById(R.id.findcity_list);
        mCityListView.setAdapter(adapter);
        mCityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
	        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long longId) {
                SimpleCityInfo wInfo = (SimpleCityInfo) adapterView.getAdapter().getItem(pos);
                // Reads the text shown in the row, so the toast and the add request use the same
                // name getCityName displayed.
                String cityName = ((TextView)view.findViewById(R.id.findcity_item_city)).getText().toString();

                if (Utils.getWeatherCP(mContext) == Utils.WeatherCP.WEATHER_CP_ACCU && Utils.isTargetedAtTheKorea()) {
                    // Because && binds before ||, this adds directly either at district level when
                    // district equals city name, or at city level. Example: path {A} with district
                    // B and city B adds; district B with city C opens a level with path {A, B}.
                    if((mQueryStrings.length == 1) && (wInfo.mDistrict.equalsIgnoreCase(wInfo.mCityName)) || (mQueryStrings.length == 2)){
                    	doAddCity(wInfo.mLocationID, cityName, pos);
                    	sendLDbIntentCityList();
                    } else {
                    	// Otherwise opens a child level whose path is this path plus part of the
                    	// tapped row: the admin area at level 0, the district at level 1.
                    	Intent intent = new Intent(view.getContext(), WeatherActivity_FindCityList.class);
                    	if (mQueryStrings.length == 0) {
                    		intent.putExtra(KEY_QUERY_STRINGS, new String[]{wInfo.mAdminArea});
                    	} else if (mQueryStrings.length == 1) {
                    		intent.putExtra(KEY_QUERY_STRINGS, new String[]{mQueryStrings[0], wInfo.mDistrict});
                    	}
                        try {
                        	// The widget id travels down so every level carries the same target.
                        	intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, _appWidgetId);
                            startActivityForResult(intent, 0);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
                    }
                }
            }
        });
    }

    /**
     * Joins a prefix with each path entry, e.g. prefix P and path {A, B} give "P > A > B"; the
     * prefix is the Korea label under ACCU with the Korea target.
     */
    private String getCurrentWorkingPathLabel(String[] queryStrings) {
        String titleLabel = null;

        if (Utils.getWeatherCP(mContext) == Utils.WeatherCP.WEATHER_CP_ACCU && Utils.isTargetedAtTheKorea()) {
            titleLabel = getString(R.string.sp_Korea_NORMAL);
        }

        String result = titleLabel;
        for (String query : queryStrings) {
            result += " > " + query;
        }

        return result;
    }

    /**
     * Rows are SimpleCityInfo items; which name field a row shows depends on the path length
     * stored alongside them.
     */
    private static class CityListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ArrayList<SimpleCityInfo> mInfos;
        private String[] mQueryStrings;
        private Context mCityListContext;

        CityListAdapter(Context context, ArrayList<SimpleCityInfo> holders, String[] queryStrings) {
            mInfos = holders != null? holders: new ArrayList<SimpleCityInfo>();
            mQueryStrings = queryStrings != null? queryStrings: EMPTY_QUERY_STRINGS;
            mInflater = LayoutInflater.from(context);
            mCityListContext = context;
        }

        /**
         * Replaces list and path together, so getCityName reads the depth the result belongs to,
         * then redraws.
         */
        void setHolders(ArrayList<SimpleCityInfo> holders, String[] queryStrings) {
            mInfos = holders;
            mQueryStrings = queryStrings;
            notifyDataSetChanged();
        }

        /**
         * Picks admin area, district or city name for path length 0, 1 or more. Outside ACCU with
         * the Korea target nothing is picked, and an empty or null choice falls back to a fixed
         * placeholder text.
         */
        String getCityName(SimpleCityInfo data) {
            String name = null;

            if (Utils.getWeatherCP(mCityListContext) == Utils.WeatherCP.WEATHER_CP_ACCU && Utils.isTargetedAtTheKorea()) {
                if (mQueryStrings.length == 0) {
                    name = data.mAdminArea;
                } else if (mQueryStrings.length == 1) {
                    name = data.mDistrict;
                } else {
                    name = data.mCityName;
                }
            }
            if(TextUtils.isEmpty(name)){
            	name = "영문 도시명 없음(K weather에 요청해야 함)";
            }
            return name;
        }

        @Override
        public int getCount() { return mInfos.size(); }

        @Override
        public Object getItem(int position) { return mInfos.get(position); }

        /**
         * The id is just the row position.
         */
        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View item = convertView;
            // Reuses a recycled row when given and inflates only when there is none.
            if (item == null) {
                item = mInflater.inflate(R.layout.weather_activity_findcity_list_item_0, parent, false);
            }

            View divider = item.findViewById(R.id.divider);
            // Divider on every row but the last: with 3 rows, positions 0 and 1 show it and
            // position 2 hides it.
            divider.setVisibility(position < mInfos.size() - 1? View.VISIBLE: View.GONE);

            SimpleCityInfo data = mInfos.get(position);

            TextView tvCity = (TextView) item.findViewById(R.id.findcity_item_city);
            tvCity.setText(getCityName(data));

            // Set on every bind, so a recycled row never keeps the foreground of its old position.
            item.setForeground(getForegroundResource(position, getCount()));

            return item;
        }

        // Picks the item foreground drawable (system resources) by its place in the list
        private Drawable getForegroundResource(int position, int count) {
            // Middle rows keep this default; the first row, the last row and a one-row list each
            // get their own id. With 3 rows, 0 takes the first-row id, 1 the default and 2 the
            // last-row id; with 1 row, position 0 is first and last and takes the single-row id.
            int foregroundResource = 33687112;

            if(position == 0) {
                if(position == count - 1) {
                    foregroundResource = 33687110;
                } else {
                    foregroundResource = 33687113;
                }
            } else if(position == count - 1) {
                foregroundResource = 33687111;
            }
            // The ids are the device framework's drawables; a framework without them leaves the
            // row without a foreground.
            try {
                return mCityListContext.getDrawable(foregroundResource);
            } catch (Resources.NotFoundException e) {
                return null;
            }
        }
    }

    /**
     * Called on the UI thread from the search listener; keys becomes the adapter's path.
     */
    private void refreshViews(ArrayList<SimpleCityInfo> infos, String[] keys) {
        CityListAdapter adapter = (CityListAdapter) mCityListView.getAdapter();
        adapter.setHolders(infos, keys);
    }

    private void doQuery(String[] queryStrings) {
        mSearchWorker.requestSearch(queryStrings);
    }

    /**
     * A location already stored only gets a toast with the shown name. Otherwise the loading
     * dialog is shown and the service is asked for the city by id, with mWeahterInfoListener and
     * this package's name.
     */
    private void doAddCity(String locationID, String cityName, int position){

    	if(mPlatformUtils.isExist(locationID)){
    		Toast.makeText(this, getString(R.string.sp_weather_already_exists3_NORMAL, cityName), Toast.LENGTH_SHORT).show();

    	} else {
    		// Not cancelable; the Back handling in onDialogCreate can still dismiss it.
    		mDialogManager.show(DIALOG_LOADING, null, false);
            keepDefaultLoadingTime();

    		try {
    			mWeatherService.requestCityByLocationId(mWeahterInfoListener, locationID, getPackageName());
    		} catch (RemoteException e) {
    			e.printStackTrace();
    			// No answer will come, so the loading dialog goes now.
    			mDialogManager.dismiss(DIALOG_LOADING);
    		}
    	}
    }

    /**
     * Only the array form updates the list; the single-key onResult is empty, so such results
     * change nothing here.
     */
    @Override
    protected RequestSearchListener initSearchListener() {
        RequestSearchListener searchListener = new RequestSearchListener() {
            @Override
            public void onResult(final String[] keys, final ArrayList<SimpleCityInfo> infos, int status) {
                // The adapter is touched only on the UI thread, whatever thread delivers the
                // result.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshViews(infos, keys);
                    }
                });
            }
            
            @Override
            public void onResult(String key, ArrayList<SimpleCityInfo> data, int status) {
            }
        };
        return searchListener;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        WLog.d("Settings", "onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
        // re-apply the window background from the current theme
        Window window = getWindow();
        // The attribute is read from the theme after the change and the TypedArray is recycled at
        // once; if no drawable comes back, the window keeps its old background.
        int[] attrs = new int[]{android.R.attr.windowBackground};
        TypedArray ta = obtainStyledAttributes(attrs);
        Drawable windowBackground = ta.getDrawable(0);
        ta.recycle();
        if (window != null && windowBackground != null) {
            window.setBackgroundDrawable(windowBackground);
        }
    }
}
