/*
 * A test screen that drives the weather service and lists the cities stored in the weather content
 * provider. Tapping the current button binds the service, and once it connects the BIND message
 * makes the handler call requestCityByGeoLocation. The one-shot result listener then shows the
 * returned fields and unbinds again. The remove listener and the provider observer post codes to
 * mActivityHandler, which updates the status line and refreshes the list. The list adapter reads
 * the provider directly for every count and row: position 0 is a header and position p maps to
 * cityIndex p − 1, the same mapping the click and long-click handlers use for details and removal.
 */
package com.lge.sizechangable.weather.platform.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lge.sizechangable.weather.export.IWeatherInfoListener;
import com.lge.sizechangable.weather.export.IWeatherService;
import com.lge.sizechangable.weather.export.IWeatherServiceCommonListener;
import com.lge.sizechangable.weather.export.WeatherInfo;
import com.lge.sizechangable.weather.export.WeatherProvider;
import com.lge.sizechangable.weather.export.WeatherStatus;
import com.lge.sizechangable.weather.platform.R;
import com.lge.sizechangable.weather.platform.util.Utils;
import com.lge.sizechangable.weather.platform.util.WLog;

import java.util.Calendar;

public class MainActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "MainActi";

    private Button mBindBtn = null;
    private Button mChgCPBtn = null;
    private Button mUnbindBtn = null;
    private Button mRemoveBtn = null;
    private Button mRequestIDBtn = null;
    private Button mUpdateBtn = null;
    private Button mGoToSetting = null;
    private ListView mListView = null;
    private TextView mStatusTextView = null;

    /**
     * Non-null only while bound: set in onServiceConnected and cleared by closeWeatherSync or
     * onServiceDisconnected. Both getCurrentCity and removeCity check it before calling the
     * service.
     */
    private IWeatherService mWeatherService = null;
    /**
     * True from the moment a location request is sent until its result arrives or the service is
     * closed; it decides whether the current button starts a request or cancels one.
     */
    private boolean mIsCurrentRequesting = false;

    /**
     * Handler message codes.
     */
    private final int SUCCESS = 100;
    private final int FAIL = 200;
    private final int BIND = 300;
    private final int UNBIND = 400;
    private final int UPDATED = 500;
    /**
     * REMOVED has no case of its own in the handler, so it only refreshes the list through the
     * default path.
     */
    private final int REMOVED = 600;

    private Context mContext = null;
    private BaseAdapter mAdapter = null;

    /**
     * Reports binding changes; the connect callback only stores the interface and posts BIND, so
     * the request itself starts from the handler.
     */
    private ServiceConnection mConnectionStatus = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (mWeatherService != null) {
                unbindService(mConnectionStatus);
                // Cleared as closeWeatherSync does, so a later close does not unbind again.
                mWeatherService = null;
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface returns the local object when the service runs in this process and a
            // proxy otherwise.
            mWeatherService = IWeatherService.Stub.asInterface(service);
            // The BIND case in the handler calls getCurrentCity, so a successful bind immediately
            // issues the location request.
            mActivityHandler.sendEmptyMessage(BIND);
        }
    };

    /**
     * Each result is one-shot: the flag is cleared and the service is unbound once the data is
     * shown. The calls can arrive on a binder thread, so their work is posted to the UI thread.
     */
    private IWeatherInfoListener.Stub mRequestCurrentlistener = new IWeatherInfoListener.Stub() {
        // A null aInfo means failure, which doCommonListenerJob turns into a toast and FAIL; the
        // service is unbound either way.
        public void onResult(final int status, final WeatherInfo aInfo) throws RemoteException {
            runOnUiThread(new Runnable() {
                public void run() {
                    doCommonListenerJob(status, aInfo);
                    if (mIsCurrentRequesting) {
                        mIsCurrentRequesting = false;
                    }
                    // Restores the label that getCurrentCity changed to "cancel".
                    mBindBtn.setText("Current");
                    mStatusTextView.setText("success to get current city info !");

                    // Unbinding ends the session, so the next tap on the current button binds
                    // afresh and requests again.
                    closeWeatherSync();
                }
            });
        }

        // A progress report sent before the final result; statuses other than OK and LOCATION_FAIL
        // leave the status line unchanged.
        public void onGetLocation(final int status) throws RemoteException {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (status == WeatherStatus.OK) {
                        mStatusTextView.setText("success to get location info !");
                    } else if (status == WeatherStatus.LOCATION_FAIL) {
                        mStatusTextView.setText("fail to get location info !");
                    }
                }
            });
        }
    };

    /**
     * Receives the outcome of removeCity; it may run on a binder thread, so it only posts messages
     * and lets the handler touch the views.
     */
    private IWeatherServiceCommonListener.Stub mRemoveListener = new IWeatherServiceCommonListener.Stub() {
        public void onResult(int status) throws RemoteException {
            WLog.d(TAG, "mRemoveListener.onResult : " + status);
            // Only REMOVE_OK counts as a successful removal. Every other value is reported as
            // FAIL.
            if (status == WeatherStatus.REMOVE_OK) {
                mActivityHandler.sendEmptyMessage(REMOVED);
            } else {
                mActivityHandler.sendEmptyMessage(FAIL);
            }
        }
    };

    private Handler mActivityHandler = new Handler() {
        // Runs on the thread that created the activity, since the no-argument Handler constructor
        // takes that thread's Looper; the remove listener and the observer update views only
        // through here.
        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {
                case BIND: {
                    mStatusTextView.setText("bind ok!");
                    getCurrentCity();
                }
                    break;
                case UNBIND: {
                    mStatusTextView.setText("unbind ok!");
                }
                    break;
                case SUCCESS: {
                    mStatusTextView.setText("success !");
                }
                    break;
                case FAIL: {
                    mStatusTextView.setText("fail");
                }
                    break;
                case UPDATED: {
                    mStatusTextView.setText("Update done !");
                }
                    break;
                default:
                    break;
            }
            // Every message ends here, including code 0 from the content observer and REMOVED, so
            // each one makes the adapter re-query the provider.
            mAdapter.notifyDataSetChanged();
            super.handleMessage(msg);
        };
    };

    /**
     * The handler must be declared above this field, because field initializers run in order. The
     * observer uses the handler to deliver onChange on the UI thread, where the Toast can be
     * shown.
     */
    private ContentObserver mCpObserver = new ContentObserver(mActivityHandler) {
        @Override
        public void onChange(boolean selfChange) {
            // Code 0 matches no case, so it only refreshes the list.
            mActivityHandler.sendEmptyMessage(0);
            Toast.makeText(mContext, "Observer is called.", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = this;
        initLayout();

        // Registered once per creation and removed in onDestroy, so provider changes refresh the
        // list for the activity's whole life.
        Utils.registerContentObserverifHasContentProvider(getApplicationContext(),
                getContentResolver(), WeatherProvider.WEATHER_PLATFORM_URI, true,
                mCpObserver);
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops provider changes from posting to the handler of an activity
        // that is going away; closeWeatherSync then drops any binding still held.
        getContentResolver().unregisterContentObserver(mCpObserver);
        closeWeatherSync();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // A fresh adapter on each resume makes the list reflect provider changes made while
        // another screen was in front.
        mAdapter = new TestAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header row; row p shows cityIndex p − 1, so tapping position 2
                // passes index 1 to the details screen as "index".
                if (position != 0) {
                    Intent i = new Intent(MainActivity.this, ShowDetailActivity.class);
                    i.putExtra("index", (position - 1));

                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    final int position, long id) {
                if (position != 0) {
                    // The tag is the locationID that getView stored on this row, shown as the
                    // dialog message.
                    String tagloc = (String) view.getTag();

                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);
                    alertBuilder.setTitle("Delete");
                    alertBuilder.setMessage(tagloc);
                    alertBuilder.setPositiveButton("Del",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface alert, int which) {
                                    // Removes only the tapped city, using the same p − 1 mapping
                                    // as the click handler; the result comes back through
                                    // mRemoveListener, and it needs a live binding.
                                    removeCity(new int[] {
                                        position - 1
                                    });
                                }
                            }).create().show();
                }
                // Returning true consumes the long click, so no details screen opens behind it.
                return true;
            }
        });
        super.onResume();
    }

    private void initLayout() {
        mBindBtn = (Button)findViewById(R.id.current);
        mChgCPBtn = (Button)findViewById(R.id.changeCP);
        mUnbindBtn = (Button)findViewById(R.id.unbind);
        mRemoveBtn = (Button)findViewById(R.id.remove);
        mRequestIDBtn = (Button)findViewById(R.id.getCityByID);
        mUpdateBtn = (Button)findViewById(R.id.update);
        mGoToSetting = (Button)findViewById(R.id.settings);
        mStatusTextView = (TextView)findViewById(R.id.status_textview);
        mListView = (ListView)findViewById(R.id.listView);

        mBindBtn.setOnClickListener(this);
        mChgCPBtn.setOnClickListener(this);
        mUnbindBtn.setOnClickListener(this);
        mRemoveBtn.setOnClickListener(this);
        mRequestIDBtn.setOnClickListener(this);
        mUpdateBtn.setOnClickListener(this);
        mGoToSetting.setOnClickListener(this);
        // Labels the CP button to match the stored CP at start-up.
        setCPBtnName();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.current:
                // While a request runs the button reads "cancel", and a tap cancels it.
                if (mIsCurrentRequesting) {
                    getCurrentCity();
                } else {
                    bind();
                }
                break;
            case R.id.changeCP:
                // Switches the CP first, so the relabelled button shows the new choice.
                Utils.changeCP();
                setCPBtnName();
                break;
            case R.id.remove:
                goToRemoveCityActivity();
                break;
            case R.id.getCityByID:
                getCityById();
                break;
            case R.id.update:
                manualUpdateCities();
                break;
            case R.id.unbind: {
                closeWeatherSync();
            }
                break;
            case R.id.settings: {
                jumpToSettings();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Maps the current CP to the button label: both WN variants read "WN", and any other value
     * reads "Acc".
     */
    private void setCPBtnName() {
        String btnName = "";
        switch (Utils.getWeatherCP(mContext)) {
            case WEATHER_CP_KWN:
            case WEATHER_CP_WN:
                btnName = "WN";
                break;
            default:
                btnName = "Acc";
                break;
        }
        mChgCPBtn.setText(btnName);
    }

    /**
     * Turns a millisecond timestamp string into month/day::hour:minute:second in the default time
     * zone. Calendar months start at 0, hence the + 1, and no field is zero-padded, so five
     * minutes past the hour shows as 5. A non-numeric string makes Long.parseLong throw
     * NumberFormatException.
     */
    private String calcTime(String mSec) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(Long.parseLong(mSec));
        return (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH)
                + "::" + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":"
                + cal.get(Calendar.SECOND);
    }

    private void jumpToSettings() {
        Intent i = new Intent();
        // An explicit class name targets that one activity in the platform package; if it is
        // missing, the exception is logged rather than crashing the screen.
        i.setClassName("com.lge.sizechangable.weather.platform",
                "com.lge.sizechangable.weather.platform.activity.WeatherPlatformSettings");
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The result arrives asynchronously in mConnectionStatus; BIND_AUTO_CREATE starts the service
     * if it is not already running.
     */
    private void bind() {
        Intent mWeatherSeriveIntent = new Intent(
                "com.lge.sizechangable.weather.platform.service.WeatherPlatform");
        // setClassName makes the intent explicit; the action string alone would not pin the target
        // component.
        mWeatherSeriveIntent.setClassName("com.lge.sizechangable.weather.platform",
                "com.lge.sizechangable.weather.platform.service.WeatherPlatform");
        bindService(mWeatherSeriveIntent, mConnectionStatus, Context.BIND_AUTO_CREATE);
    }

    /**
     * Acts as a toggle. With no request pending, it sets the flag, relabels the button and sends
     * the location request; with one pending, it asks the service to cancel. The flag stays true
     * after a cancel until the listener or closeWeatherSync clears it.
     */
    private void getCurrentCity() {
        if (mWeatherService == null) {
            WLog.e(TAG, "mWeatherService == null");
            Toast.makeText(mContext, "Binding service, first.", Toast.LENGTH_SHORT).show();
        } else {
            try {
                if (mIsCurrentRequesting == true) {
                    mWeatherService.cancelRequest();
                    mBindBtn.setText("onCancel");
                } else {
                    mIsCurrentRequesting = true;
                    mBindBtn.setText("cancel");
                    mWeatherService.requestCityByGeoLocation(mRequestCurrentlistener,
                            getPackageName());
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void getCityById() {
        try {
            Intent i = new Intent();
            i.setClassName("com.lge.sizechangable.weather.platform",
                    "com.lge.sizechangable.weather.platform.activity.WeatherActivity_FindCity");
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the update broadcast only to receivers in the platform package, marking it as
     * user-triggered and naming this screen as its origin.
     */
    private void manualUpdateCities() {
        Intent i = new Intent("com.lge.sizechangable.weather.action.autoupdate");
        i.setPackage("com.lge.sizechangable.weather.platform");
        i.putExtra("UPDATE_KEY_BY_USER", true);
        i.putExtra("UPDATE_KEY_FROM_WHERE", "WeatherPlatform.testActivity");
        sendBroadcast(i);
    }

    /**
     * Needs a live binding, like getCurrentCity; the array holds cityIndex values, not list
     * positions.
     */
    private void removeCity(int[] removeIndexs) {
        if (mWeatherService == null) {
            WLog.e(TAG, "mWeatherService == null");
            Toast.makeText(mContext, "Binding service, first.", Toast.LENGTH_SHORT).show();
        } else {
            try {
                mWeatherService.removeCity(mRemoveListener, removeIndexs,
                        "com.lge.sizechangable.weather.platform");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void goToRemoveCityActivity() {
        try {
            Intent i = new Intent();
            i.setClassName("com.lge.sizechangable.weather.platform",
                    "com.lge.sizechangable.weather.platform.activity.RemoveCityActivity");
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides success only by whether aInfo is null: a result is shown before SUCCESS is posted,
     * and a missing one gives a toast and FAIL.
     */
    private void doCommonListenerJob(int status, WeatherInfo aInfo) {
        if (aInfo != null) {
            showInfoFromBinding(aInfo);
            mActivityHandler.sendEmptyMessage(SUCCESS);
        } else {
            Toast.makeText(this, "Failed", Toast.LENGTH_SHORT).show();
            mActivityHandler.sendEmptyMessage(FAIL);
        }
    }

    /**
     * Writes the fields of the result, one per line, into the test_binding view;
     * StringBuilder.append prints a null field as the text "null".
     */
    private void showInfoFromBinding(WeatherInfo info) {
        StringBuilder text = new StringBuilder();
        text.append(" CP : ").append(info.CPName).append("\n");
        text.append(" createdTime : ").append(info.mCreatedTime).append("\n");
        text.append(" cityName : ").append(info.mCityName)
                .append("(" + info.mCurrentLocation + ")").append("\n");
        text.append(" district : ").append(info.mDistrict).append("\n");
        text.append(" adminArea : ").append(info.mAdminArea).append("\n");
        text.append(" country : ").append(info.mCountry).append("\n");
        text.append(" locationID :").append(info.mLocationID).append("\n");
        text.append(" language : ").append(info.mLanguage).append("\n");
        text.append(" units : ").append(info.mUnitSpeed).append(" & ").append(info.mUnitTemp)
                .append("\n");
        text.append(" lat : ").append(info.mLatitude).append(" lon : ").append(info.mLongitude)
                .append("\n");
        text.append(" GMT : ").append(info.mGMTOffset).append(" DST : ")
                .append(info.mIsDaylightSaving).append(" DayNight : ").append(info.mDayNight)
                .append("\n");

        text.append(" weatherText: ").append(info.mWeatherText).append("\n");
        text.append(" iconNumberFromService :").append(info.mIconNumberFromService).append("\n");
        text.append(" currentTemp : ").append(info.mCurrentTemp).append("\n");
        text.append(" currentRealTemp :").append(info.mCurrentRealTemp).append("\n");
        text.append(" currentWindSpeed : ").append(info.mCurrentWindSpeed).append("\n");
        text.append(" currentWindDirection :").append(info.mCurrentWindDirection).append("\n");
        text.append(" currentHumidity : ").append(info.mCurrentHumidity).append("\n");
        text.append(" currentMax/MinTemp : ").append(info.mCurrentMaxTemp).append("/")
                .append(info.mCurrentMinTemp).append("\n");
        text.append(" currentWebLinkURL : ").append(info.mCurrentWebLinkURL).append("\n");
        text.append(" sunRise : ").append(info.mSunRise).append(", sunSet : ").append(info.mSunSet)
                .append("\n");

        TextView txtView = (TextView)findViewById(R.id.test_binding);
        txtView.setText(text.toString());
    }

    /**
     * After the first call mWeatherService is null, so later calls neither unbind again nor post a
     * second UNBIND. It is reached from the result listener, the unbind button and onDestroy.
     */
    private void closeWeatherSync() {
        if (mIsCurrentRequesting == true) {
            mIsCurrentRequesting = false;
        }

        if (mWeatherService != null) {
            unbindService(mConnectionStatus);
            mWeatherService = null;
            mActivityHandler.sendEmptyMessage(UNBIND);
        }
    }

    /**
     * Reads the provider on demand instead of caching rows, so notifyDataSetChanged alone brings
     * the list up to date.
     */
    class TestAdapter extends BaseAdapter {

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            // No item objects are held; rows are built straight from cursor data in getView.
            return null;
        }

        @Override
        public int getCount() {
            int mCnt = 0;
            ContentResolver cr = getContentResolver();
            // Only _id is fetched, because just the row count is needed.
            Cursor c = cr.query(WeatherProvider.WEATHER_PLATFORM_URI, new String[] {
                "_id"
            }, null, null, null);

            // A missing provider gives a null cursor, which counts as no rows.
            if (c != null) {
                mCnt = c.getCount();
                c.close();
            }
            // one extra row for the header
            return (mCnt + 1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                // Recycled rows are reused as they are; the header branch and each matching cursor
                // row rewrite all five text views.
                convertView = mInflater.inflate(R.layout.test_city_list_item, parent, false);
            }

            if (position == 0) {
                ((TextView)convertView.findViewById(R.id.cpName)).setText("CP");
                ((TextView)convertView.findViewById(R.id.index)).setText("Index");
                ((TextView)convertView.findViewById(R.id.updatedTime)).setText("Updated");
                ((TextView)convertView.findViewById(R.id.name)).setText("Name");
                ((TextView)convertView.findViewById(R.id.locationId)).setText("Loc.ID");
            } else {
                Cursor c;
                ContentResolver cr = getContentResolver();
                StringBuilder builder = new StringBuilder();

                // Builds the selection cityIndex = 'p − 1', so list position 3 yields cityIndex =
                // '2'.
                builder.append(" cityIndex = '").append((position - 1)).append("' ");

                c = cr
                        .query(WeatherProvider.WEATHER_PLATFORM_URI, new String[] {
                                "_id", "cityIndex",
                                "CPName", "createdTime",
                                "locationID", "cityName"
                        }, builder.toString(), null, null);

                // Each matching row overwrites the same views and tag, so if several rows share an
                // index, the last one is what shows.
                if (c.moveToFirst()) {
                    do {
                        ((TextView)convertView.findViewById(R.id.cpName)).setText(c
                                .getString(c.getColumnIndex("CPName")));
                        ((TextView)convertView.findViewById(R.id.index)).setText(c.getString(c
                                .getColumnIndex("cityIndex")));
                        ((TextView)convertView.findViewById(R.id.updatedTime)).setText(calcTime(c
                                .getString(c.getColumnIndex("createdTime"))));
                        ((TextView)convertView.findViewById(R.id.name)).setText(c.getString(c
                                .getColumnIndex("cityName")));
                        ((TextView)convertView.findViewById(R.id.locationId)).setText(c
                                .getString(c.getColumnIndex("locationID")));

                        // Stored for the long-click dialog, which reads it back with getTag.
                        convertView.setTag(c.getString(c.getColumnIndex("locationID")));
                    } while (c.moveToNext());
                }
                c.close();
            }
            return convertView;
        }

    }

}
