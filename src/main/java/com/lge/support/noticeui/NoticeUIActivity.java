/*
 * Shows a permission notice, disclosure or denied-permission screen, or a transparent host for the
 * system permission dialog, for an activity, service, broadcast receiver, app widget or bound
 * client whose mandatory permissions are missing, and resumes that caller once they are granted.
 * The static start methods build an intent carrying the permission list, a GuideUiProvider, the
 * notice status and the caller's own intent or binders. onCreate, onNewIntent and onRestart turn
 * such intents into Request objects kept in a FIFO queue. handleNextRequest posts one message per
 * head request to mMyHandler, whose handlers pick the screen; a dialog result is parked in
 * mMessage until onResume posts it. tryFinishWithNoAni ends the head request and either finishes
 * the activity or moves on, and the queue survives recreation as parceled Request objects.
 */
package com.lge.support.noticeui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import android.support.v4.content.LocalBroadcastManager;
import com.lge.lgdynamicactionbar.AppBarLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;

/**
 * <p>Activity which is displayed when requesting permissions.</p>
 * <p>In this Activity, information like app name, app icon and app explanation of permissions used by the app is provided for users.</p>
 */

public class NoticeUIActivity extends Activity {

    /**
     * Guards the Log.d traces and the Request.dump calls; because it is a compile-time constant,
     * setting it false drops those branches entirely.
     */
    private static final boolean DEBUG = true;
    private static final String TAG = NoticeUIActivity.class.getSimpleName();
    /**
     * Every extra key and binder key below starts with this prefix, so Request's constructor reads
     * back exactly the keys that the start methods wrote.
     */
    private static final String PREFIX = "com.lge.app.noticeui.";
    private static final String EXTRA_PREVIOUS_ACTIVITY_INTENT = PREFIX + "previous_activity_intent";
    private static final String EXTRA_PREVIOUS_SERVICE_INTENT = PREFIX + "previous_service_intent";
    private static final String EXTRA_PREVIOUS_BROADCAST_INTENT = PREFIX + "previous_broadcast_intent";
    private static final String EXTRA_WIDGET_UPDATE_INTENT = PREFIX + "appwidget_update_intent";
    /**
     * Key of a nested Bundle that holds the client binder under KEY_CLIENT_BINDER and the service
     * binder under KEY_SERVICE_BINDER; only startForBindService writes it, and Request's
     * constructor reads it back.
     */
    private static final String EXTRA_BINDERS = PREFIX + "binder";
    private static final String KEY_CLIENT_BINDER = PREFIX + "client_binder";
    private static final String KEY_SERVICE_BINDER = PREFIX + "service_binder";
    private static final String EXTRA_PERMISSIONS = PREFIX + "permissions";
    private static final String EXTRA_FULL_SCREEN_UI = PREFIX + "full_screen";
    private static final String EXTRA_SHOW_DISCLOSURE_UI = PREFIX + "disclosure_ui";
    /**
     * Only startForActivity writes this extra; requests from services, receivers, widgets and
     * bound clients read the Bundle's int default of 0 in Request's constructor.
     */
    private static final String EXTRA_NOTICE_STATUS = PREFIX + "notice_ui_status";
    private static final String EXTRA_UIPROVIDER = PREFIX + "ui_provider";
    /**
     * Holds the caller's Configuration asset sequence at launch time;
     * setupFullScreenWindowsProperties compares it with the current value to decide whether the
     * passed colors are out of date.
     */
    private static final String EXTRA_ASSETSEQ = PREFIX + "asset_seq";
    /**
     * These three extras carry the caller window's colors so that the full-screen UI can match
     * them; startForActivity writes the same value into EXTRA_STATUSBAR_COLOR and
     * EXTRA_TITLEBAR_COLOR.
     */
    private static final String EXTRA_STATUSBAR_COLOR = PREFIX + "statusbar_color";
    private static final String EXTRA_LIGHT_STATUSBAR_COLOR = PREFIX + "light_statusbar_color";
    private static final String EXTRA_TITLEBAR_COLOR = PREFIX + "titlebar_color";
    /**
     * The what codes for mMyHandler. For MSG_SOME_DENIED, arg1 acts as a flag: 1 marks a first
     * attempt or a cancelled dialog, and 0 marks a dialog that came back with answers.
     */
    private static final int MSG_ALL_GRANTED = 1;
    private static final int MSG_SOME_DENIED = 2;
    private static final int MSG_SHOW_DISCLOSURE = 3;
    private static final int MSG_SHOW_NOTICEUI = 4;
    /**
     * Request code passed to Activity.requestPermissions; onRequestPermissionsResult does not
     * check it.
     */
    private static final int PERMISSIONS_REQUEST_ALL_PERMISSIONS = 1;
    private static final boolean DISABLE_PERMISSION_UI = true;
    /**
     * Static hand-off of the extras of the most recently started intent. startWithoutAni sets it,
     * and onCreate uses it only when the intent it received lacks EXTRA_PERMISSIONS, then clears
     * it. Because it is static, each start overwrites the value left by the one before.
     */
    private static Bundle sBundleForNewReq = null;
    /**
     * Backing lists for the list adapters. The load methods clear and refill them, and each
     * adapter keeps a reference to the same list, so a refill made before setAdapter shows up in
     * the list.
     */
    private ArrayList<PermissionsItem> mPermissionsData = new ArrayList<PermissionsItem>();
    private ArrayList<PermissionNoticeItem> mPermissionNoticesData = new ArrayList<PermissionNoticeItem>();
    /**
     * PackageInfo of this app's own package (mPackageName), loaded again by each load method
     * before it builds its list.
     */
    private PackageInfo mPackageInfo;
    private PackageManager mPm;
    /**
     * mHeader and mFooter exist only after setupDisclosureScreenUi creates them;
     * loadPackageInfoForDisclosureUI writes into them, so it has to run after they are created.
     */
    private TextView mHeader;
    private TextView mFooter;
    private String mPackageName;
    /**
     * Used as both the SharedPreferences file name and the key inside it; it is set to false when
     * the user accepts a disclosure screen or a first-start notice screen.
     */
    private static String IS_FIRST_TIME = "isFirstTime";
    /**
     * Runs the UI decision for the current request on the main thread. handleNextRequest posts to
     * it directly, onRequestPermissionsResult posts to it through mMessage, and onResume may clear
     * pending messages with removeCallbacksAndMessages(null) before it handles the request itself.
     */
    private Handler mMyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_ALL_GRANTED:
            	// NOTICE_MENU shows the notice UI instead of continuing.
            	if( NoticeUIHelper.NOTICE_MENU == mCur.mNoticeUiStatusRequested){
            		handleShowNoticeUI();
            	}else{
            		handleAllPermissionsGranted();
            	}
            	break;
            case MSG_SOME_DENIED:
                // arg1 is 1 when the message comes from handleNextRequest or from a cancelled
                // dialog, and 0 when a dialog answered with a force-denied permission still
                // present.
                boolean firstTime = (msg.arg1 == 1);
                handleSomePermissionsNotGranted(firstTime);
                // This handler runs after handleSomePermissionsNotGranted and does something only
                // when the request asked for disclosure; if that first call already finished the
                // activity, mCur is null and only an error is logged.
                handleShowDisclosureUI();
                break;
            case MSG_SHOW_DISCLOSURE:
            	handleShowDisclosureUI();
            	break;
            case MSG_SHOW_NOTICEUI:
            	handleShowNoticeUI();
            	break;
            default:
                break;
            }
        }
    };

    /**
     * Pending requests in arrival order. The head is the request on screen, and only
     * tryFinishWithNoAni removes it with poll. onNewIntent and onRestart skip requests equal to
     * one already queued, as defined by Request.equals.
     */
    private Queue<Request> mRequestQueue = new LinkedList<Request>();
    /**
     * The queue head as last seen by handleNextRequest. It can lag behind the queue after a poll;
     * onResume compares it with peek() to notice that change. It is set to null once the activity
     * really finishes.
     */
    private Request mCur = null;
    /**
     * mIsFinishRequested is set when tryFinishWithNoAni calls finish(); onStop turns that into
     * mIsFinishedRequestedAndStopped. onResume and onTouchEvent use the second flag.
     */
    private boolean mIsFinishRequested = false;
    private boolean mIsFinishedRequestedAndStopped = false;
    /**
     * Message held back from onRequestPermissionsResult and sent from onResume, so the next screen
     * is set up while the activity is resumed.
     */
    private Message mMessage = null;

    //Get Intent data [S]
    private static Intent makeIntent(Context callingContext, String[] permissions, GuideUiProvider uiProvider) {
        // Builds the base intent for every start path. With a uiProvider, the provider's activity
        // class is the target; with null, as in startForBindService, no component is set here. A
        // non-activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity. CLEAR_TOP
        // together with SINGLE_TOP delivers the intent to a running instance at the top of the
        // task through onNewIntent, so a second request joins that instance's queue.
        Intent intent = new Intent();
        if (uiProvider != null) {
            // Launch the provider's NoticeUIActivity if uiProvider not null.
            intent.setClass(callingContext, uiProvider.getNoticeUIActivity());
            intent.putExtra(EXTRA_UIPROVIDER, uiProvider);
        }
        assert (permissions != null && permissions.length != 0);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        if (callingContext instanceof Activity == false) {
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Stores the extras in sBundleForNewReq before starting; onCreate falls back to them.
     */
    private static void startWithoutAni(Context callingContext, Intent i) {
        // Called only after all extras are in place, so the saved bundle matches the extras of the
        // intent being started.
        sBundleForNewReq = i.getExtras();
        callingContext.startActivity(i);
    }

    /**
     * Passes the caller's URI access on to the new intent. Only the four grant flags are masked
     * out of the calling intent's flags, and data and ClipData are copied because the grant flags
     * apply to those URIs. A null data or clip leaves the new intent's own value unchanged.
     */
    private static void copyUriPermissionInfo(Intent intent, Intent callingIntent) {
        // Copy granted URI Permission.
        intent.addFlags(callingIntent.getFlags() & 
                (Intent.FLAG_GRANT_READ_URI_PERMISSION 
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
        Uri callingUriData = callingIntent.getData();
        if (callingUriData != null) {
            intent.setData(callingUriData);
        }
        ClipData callingClipData = callingIntent.getClipData();
        if (callingClipData != null) {
            intent.setClipData(callingClipData);
        }
    }

    /**
     * Sends an activity caller to the notice flow. The caller's own launch intent is saved so that
     * handleAllPermissionsGranted can start it again. The caller's window colors and asset
     * sequence go along for the full-screen UI, and full screen is always requested. The caller is
     * finished at the end unless the status is NOTICE_MENU.
     */
    static void startForActivity(Activity activity, String[] permissions, GuideUiProvider uiProvider, boolean isDisclosureUI, int noticeStatus) {
        if (activity.getWindow().getDecorView() != null) {
            Log.w(TAG, "Activity " + activity.getComponentName() + " already has a content view.");
            Log.w(TAG, "requestPermissionsIfNeeded() must be called before calling setContentView()");
        }
        Intent intent = makeIntent(activity, permissions, uiProvider);
        // The saved intent is started again unchanged, apart from its flags, once the mandatory
        // permissions are granted; Request.equals compares it with filterEquals to spot duplicate
        // requests.
        intent.putExtra(EXTRA_PREVIOUS_ACTIVITY_INTENT, activity.getIntent());
        copyUriPermissionInfo(intent, activity.getIntent());
        // FORWARD_RESULT passes the caller's result target on to this screen;
        // handleAllPermissionsGranted sets it again when it starts the caller anew, so a result
        // set by the relaunched activity reaches whoever started the original one.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        // Reads the caller window's style attributes. The color defaults to the window's current
        // status bar color and the boolean defaults to false, and both are carried as extras for
        // setupFullScreenWindowsProperties.
        TypedArray ta = activity.getWindow().getWindowStyle();
        int statusbar_color = ta.getColor(35,
                activity.getWindow().getStatusBarColor());
        intent.putExtra(EXTRA_STATUSBAR_COLOR, statusbar_color);
        boolean light_statusbar_color =  ta.getBoolean(46,false);
        intent.putExtra(EXTRA_LIGHT_STATUSBAR_COLOR, light_statusbar_color);
        intent.putExtra(EXTRA_TITLEBAR_COLOR, statusbar_color);

        // The asset sequence is sent only from API 24 (N) on. On older releases no EXTRA_ASSETSEQ
        // is put, so the receiving side reads 0 and skips its staleness check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Configuration config = activity.getApplicationContext().getResources().getConfiguration();
            if (config != null) {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                    Log.d(TAG, "Current assetSeq is (" + Build.VERSION.SDK_INT + ") " + getAssetSeq(config, "assetSeq"));
                    intent.putExtra(EXTRA_ASSETSEQ, getAssetSeq(config, "assetSeq"));
                } else {
                    Log.d(TAG, "Current assetSeq is (" + Build.VERSION.SDK_INT + ") " + getAssetSeq(config, "assetsSeq"));
                    intent.putExtra(EXTRA_ASSETSEQ, getAssetSeq(config, "assetsSeq"));
                }
            }
        }
        // Activity requests always ask for the full-screen UI. The other start paths leave this
        // extra unset, which reads as false, although needFullScreenUi also becomes true whenever
        // more than one request is queued.
        intent.putExtra(EXTRA_FULL_SCREEN_UI, true);
        intent.putExtra(EXTRA_SHOW_DISCLOSURE_UI, isDisclosureUI);
        intent.putExtra(EXTRA_NOTICE_STATUS, noticeStatus);
        if (DEBUG) Log.d(TAG, "Launched for activity: " + activity.getComponentName());
        // A SecurityException whose message says the caller cannot pass on a URI grant is retried
        // once, with all grant flags cleared; any other SecurityException is only logged.
        try {
            startWithoutAni(activity, intent);
        } catch (SecurityException e) {
            if (e.getMessage().contains("does not have permission to uri") ||
                    e.getMessage().contains("does not have permission to content")) {
                // URI permission could not be granted. Clear the grant flags and send intent again.
                intent.setFlags(intent.getFlags() & ~(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
                        Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                startWithoutAni(activity, intent);
            } else {
                Log.e(TAG, "Cannot start activity using " + intent, e);
            }
        }
        
        // NOTICE_MENU keeps the caller alive under this screen. In every other case the caller is
        // finished and later relaunched from the saved intent.
        if (NoticeUIHelper.NOTICE_MENU != noticeStatus){
        	activity.finish();
        }
    }
    /**
     * Reads the named public int field of Configuration by reflection. It returns 0 when the field
     * is missing or not accessible; a 0 makes setupFullScreenWindowsProperties skip its early
     * return.
     */
    static int getAssetSeq(Configuration config, String FieldName){  		
	  	// The field is named assetSeq up to API 25 and assetsSeq afterwards.
    	int i = 0;
		if(DEBUG) Log.d(TAG, "getAssetSeq with "+FieldName);
		try{
			Field field = Configuration.class.getField(FieldName);
			i = field.getInt(config);			
		}catch (NoSuchFieldException e) {
			Log.e(TAG, "NoSuchFieldException");
		}catch (IllegalAccessException e) {
			Log.e(TAG, "IllegalAccessException");
		}
		return i;
	}
    /**
     * Sends a service caller to the notice flow. The service intent is saved so that
     * handleAllPermissionsGranted can pass it to startService again. No notice status or
     * full-screen flag is sent, so both read as their defaults, and the service stops itself right
     * after starting the screen.
     */
    static void startForService(Service service, String[] permissions, Intent serviceIntent,
                GuideUiProvider uiProvider, boolean isDisclosureUI) {
        Intent intent = makeIntent(service, permissions, uiProvider);
        intent.putExtra(EXTRA_PREVIOUS_SERVICE_INTENT, serviceIntent);
        intent.putExtra(EXTRA_SHOW_DISCLOSURE_UI, isDisclosureUI);
        if (DEBUG) Log.d(TAG, "Launched for service: " + new ComponentName(service, service.getClass()));
        startWithoutAni(service, intent);
        service.stopSelf();
    }

    /**
     * Sends a broadcast receiver caller to the notice flow. The broadcast intent is later sent
     * again through LocalBroadcastManager, so it reaches only receivers registered with that
     * manager in this process.
     */
    static void startForReceiver(Context context, String[] permissions, Intent broadcastIntent,
                GuideUiProvider uiProvider, boolean isDisclosureUI) {
        Intent intent = makeIntent(context, permissions, uiProvider);
        intent.putExtra(EXTRA_PREVIOUS_BROADCAST_INTENT, broadcastIntent);
        intent.putExtra(EXTRA_SHOW_DISCLOSURE_UI, isDisclosureUI);
        // NEW_TASK with MULTIPLE_TASK and NEW_DOCUMENT asks for a separate task for this screen,
        // and EXCLUDE_FROM_RECENTS keeps that task out of the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        if (DEBUG) Log.d(TAG, "Launched for broadcast receiver: " + new ComponentName(context, context.getClass()));
        startWithoutAni(context, intent);
    }

    static Intent getIntentForAppWidget(Context context, String[] permissions, Intent updateIntent,
                GuideUiProvider uiProvider) {
        // Builds the intent without starting it and without filling sBundleForNewReq, so its
        // extras must arrive intact. The update intent is sent with sendBroadcast once granted.
        Intent intent = makeIntent(context, permissions, uiProvider);
        // When this intent is started, onCreate finds EXTRA_PERMISSIONS in it and does not
        // substitute sBundleForNewReq, which this path never fills.
        intent.putExtra(EXTRA_WIDGET_UPDATE_INTENT, updateIntent);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        if (DEBUG) Log.d(TAG, "Preparing intent for appwidget: " + intent.toString());
        return intent;
    }

    /**
     * Starts the screen for a bound service's client. makeIntent gets no provider, so the target
     * comes from activityName, and Request's constructor later fetches the provider from the
     * service binder. EXTRA_PERMISSIONS is put again with the same array that makeIntent already
     * stored.
     */
    static void startForBindService(Context callingContext, ComponentName activityName, 
                String[] permissions, IClient.Stub client, IBinder service, boolean isDisclosureUI) {
        Intent intent = makeIntent(callingContext, permissions, null);
        intent.setComponent(activityName);
        Bundle b = new Bundle();
        // The binders travel inside a nested Bundle through putBinder, and Request's constructor
        // reads them back with getBundleExtra and getBinder.
        b.putBinder(KEY_CLIENT_BINDER, client);
        b.putBinder(KEY_SERVICE_BINDER, service);
        intent.putExtra(EXTRA_BINDERS, b);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        intent.putExtra(EXTRA_SHOW_DISCLOSURE_UI, isDisclosureUI);
        if (DEBUG) Log.d(TAG, "Launched for bind service: " + new ComponentName(callingContext, callingContext.getClass()));
        startWithoutAni(callingContext, intent);
    }

    //Get Intent data [E]

    //Lifecycle functions [S]
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mPm and mPackageName refer to the package this activity runs in; the permission lists
        // and the disclosure title are built from that package's info.
        mPm = this.getPackageManager();
        mPackageName = getPackageName();
        // Request's Parcel constructor reads the provider and the intents with this class loader,
        // so it has to be set before the saved queue is restored further down.
        Request.setClassLoader(getApplicationContext().getClassLoader());
        
        // The theme is chosen before super.onCreate. Releases below 4 use a theme given by a
        // numeric resource id, and releases 4 to 89 use NoticeUITheme. Release 90 and above sets
        // the layout here, and the Flux setup methods later find its toolbar, list and buttons
        // without calling setContentView themselves.
        int powerUxRelease = com.lge.os.Build.LGUI_VERSION.RELEASE;
        if (powerUxRelease < 4) {
            setTheme(34209980);
        } else if (powerUxRelease >= 90) {
            setTheme(R.style.NoticeUITheme_NoActionBar);
            setContentView(R.layout.noticeui_activity_flux);
            AppBarLayout appBar = (AppBarLayout) findViewById(R.id.app_bar);
            if (appBar != null) {
    			// The app bar starts collapsed.
    			appBar.setExpanded(false);
    		}
        } else {
            setTheme(R.style.NoticeUITheme);
        }
        super.onCreate(savedInstanceState);
        if (DEBUG) Log.d(TAG, "onCreate");
        // On a fresh start any leftover queue is dropped and one request is built from the launch
        // intent. On recreation the queue comes back from the "requests" array saved in
        // onSaveInstanceState, in its original order, and getIntent() is not read.
        if (savedInstanceState == null) {
            if (!mRequestQueue.isEmpty()) {
                if (DEBUG) Log.d(TAG, "mRequestQueue.clear");
                mRequestQueue.clear();
                mCur = null;
            }
            Intent i = getIntent();
            // Extras from the static bundle replace the intent's own only when the intent lacks
            // the permission list; an intent built by getIntentForAppWidget always has it.
            if (sBundleForNewReq != null && i.getStringArrayExtra(EXTRA_PERMISSIONS) == null) {
            	i.replaceExtras(sBundleForNewReq);
            }
            if (DEBUG) Log.d(TAG, "mRequestQueue.add");
            mRequestQueue.add(new Request(getIntent(), this));
            // Cleared after use so that a later start cannot pick up these extras by mistake.
            sBundleForNewReq = null;
        } else {
            Parcelable[] parcelables = savedInstanceState.getParcelableArray("requests");
            if (parcelables != null) {
                for (Parcelable p : parcelables) {
                    mRequestQueue.add((Request) p);
                    if (DEBUG) Log.d(TAG, "mRequestQueue.add : "+p);
                }
            }
        }
        // With an empty queue, for example when the saved array was null, this goes straight to
        // tryFinishWithNoAni and the activity finishes.
        handleNextRequest();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (DEBUG) Log.d(TAG, "onSaveInstanceState");
        // The whole queue, head included, is written as a Request array. mCur is not saved and is
        // recomputed from the head by handleNextRequest in onCreate.
        Request[] requests = new Request[mRequestQueue.size()];
        requests = mRequestQueue.toArray(requests);
        outState.putParcelableArray("requests", requests);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (DEBUG) Log.d(TAG, "onNewIntent");
        // The new request is appended behind the current one instead of being shown at once. It is
        // reached when tryFinishWithNoAni removes the head, or when onResume sees that the head
        // changed. A request equal to one already queued (same caller intent under filterEquals,
        // same binders) is dropped.
        Request newRequest = new Request(intent, this);
        if (!mRequestQueue.contains(newRequest)) {
            mRequestQueue.add(newRequest);
            if (DEBUG) Log.d(TAG, "mRequestQueue.add : "+newRequest);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Peeks at the head without removing it, stores it in mCur and posts one message chosen in
     * this order: disclosure, NOTICE_FIRST_START, missing mandatory permissions, otherwise all
     * granted. It returns false whenever a message was posted, or the result of tryFinishWithNoAni
     * when the queue is empty. Because the message is posted, the UI work runs after the current
     * lifecycle callback returns.
     */
    private boolean handleNextRequest() {
        mCur = mRequestQueue.peek();
        if (mCur != null) {
            if (DEBUG) Log.d(TAG, "Handle next request. Request="+mCur);
            if (DEBUG) mCur.dump();
            if (mCur.mIsDisclosureUiRequested){
            	mMyHandler.sendMessage(mMyHandler.obtainMessage(MSG_SHOW_DISCLOSURE));
            }else if (NoticeUIHelper.NOTICE_FIRST_START == mCur.mNoticeUiStatusRequested) {
            	mMyHandler.sendMessage(mMyHandler.obtainMessage(MSG_SHOW_NOTICEUI));
            } else if (!NoticeUIHelper.grantedMandatoryPermissions(this, mCur.mPermissions, mCur.mUiProvider)) {
                // The remaining permissions are recomputed here, since permissions may have been
                // granted after the Request was built.
                mCur.mRemainingPermissions = NoticeUIHelper.filterOutGrantedMandatoryPermissions(this, mCur.mPermissions, mCur.mUiProvider);
                mMyHandler.sendMessage(mMyHandler.obtainMessage(MSG_SOME_DENIED, 1, 0));
            } else {
                mMyHandler.sendMessage(mMyHandler.obtainMessage(MSG_ALL_GRANTED));
            }
            return false;
        } else {
            if (DEBUG) Log.d(TAG, "No remaining request. Finishing.");
            return tryFinishWithNoAni();
        }
    }

    /**
     * When the stopped activity comes back, its launch intent is turned into a Request again. If
     * no equal request is queued any more, for example because its request was already removed,
     * the new one is appended and dispatched at once.
     */
    @Override
    protected void onRestart() {
        if (DEBUG) Log.d(TAG, "onRestart");
        super.onRestart();
        if(mCur != null){
        	if (DEBUG) Log.d(TAG, "mCur : "+mCur);
        }
        if(getIntent() != null){
        	Request newRequest = new Request(getIntent(), this);
        	if (!mRequestQueue.contains(newRequest)) {
        		mRequestQueue.add(newRequest);
	            if (DEBUG) Log.d(TAG, "mRequestQueue.add : "+newRequest);
	        	handleNextRequest();
        	}
        }
    }

    @Override
    protected void onPause() {
        if (DEBUG) Log.d(TAG, "onPause");
        super.onPause();
    }

    /**
     * Marks that the activity stopped after finish() was requested. If it is shown again, onResume
     * makes the window semi-transparent in lock task mode, and onTouchEvent retries finishing on
     * the next touch.
     */
    @Override
    protected void onStop(){
        super.onStop();
        if (mIsFinishRequested) mIsFinishedRequestedAndStopped = true;
        
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (DEBUG) Log.d(TAG, "onResume");
        if (DEBUG && mCur != null) mCur.dump();
        // The message from onRequestPermissionsResult is posted only now. The branches below can
        // still remove it with removeCallbacksAndMessages(null) and handle the request directly
        // instead.
        if (mMessage != null) {
            mMyHandler.sendMessage(mMessage);
            mMessage = null;
        }
        // This branch is taken when tryFinishWithNoAni removed the head while another request
        // waited: mCur still points to the removed request, while peek() returns the new head.
        if (mCur != mRequestQueue.peek()) {
            // Current request has changed. Proceed to the next one.
            if (DEBUG) Log.d(TAG, "Visible again. Proceed to next request");
            handleNextRequest();
        } else {
            // The current request is checked again against the live grant state, since the user
            // may have changed permissions in Settings while the screen was hidden.
            if (mCur != null) {
                //Check Mandatory Permission.
                boolean grantedMandatoryPermissions = NoticeUIHelper.grantedMandatoryPermissions(this, mCur.mPermissions, mCur.mUiProvider);
                if (grantedMandatoryPermissions == false) {
                    mCur.mRemainingPermissions = NoticeUIHelper.filterOutGrantedMandatoryPermissions(this, mCur.mPermissions, mCur.mUiProvider);
                }
                // NOTICE_MENU matches no case here, so returning to the menu variant redraws
                // nothing.
                switch(mCur.mNoticeUiStatusRequested){
                case NoticeUIHelper.NOTICE_DISABLE:
                	// Granted with no disclosure continues to the caller. A full-screen request
                	// without disclosure redraws the denied screen. Anything else keeps the
                	// current screen.
                	if ((true == grantedMandatoryPermissions) 
                			 && (mCur.mIsDisclosureUiRequested == false)) {
                        // Pending messages are removed first, so a posted MSG_ALL_GRANTED cannot
                        // relaunch the caller a second time.
                        mMyHandler.removeCallbacksAndMessages(null);
                        handleAllPermissionsGranted();
                    }else if (mCur.mIsFullScreenUiRequested && mCur.mIsDisclosureUiRequested == false){
                        mMyHandler.removeCallbacksAndMessages(null);
                        handleSomePermissionsNotGranted(true);
                    }else{
                    	if (DEBUG) Log.d(TAG, "onResume, no refresh");
                    }
                	break;
                // A first-start notice is redrawn every time the activity resumes, whatever the
                // grant state.
                case NoticeUIHelper.NOTICE_FIRST_START: 
                	mMyHandler.removeCallbacksAndMessages(null);
                	handleShowNoticeUI();
                	break;
                case NoticeUIHelper.NOTICE_START:
                	// Same checks as NOTICE_DISABLE, but the fallback redraws the notice screen
                	// instead of leaving the current one.
                	if ((true == grantedMandatoryPermissions)
                			 && (mCur.mIsDisclosureUiRequested == false)) {
                        mMyHandler.removeCallbacksAndMessages(null);
                        handleAllPermissionsGranted();
                    }else if (mCur.mIsFullScreenUiRequested && mCur.mIsDisclosureUiRequested == false){
                        mMyHandler.removeCallbacksAndMessages(null);
                        handleSomePermissionsNotGranted(true);
                    }else{
                    	mMyHandler.removeCallbacksAndMessages(null);
                    	handleShowNoticeUI();
                    }
                	break;
                }
            }
        }
        // Reached only when the activity is visible again after finish() and onStop. In lock task
        // mode it becomes a zero-size window that dims the screen behind it, and onTouchEvent
        // retries finishing on the first touch down.
        if (mIsFinishedRequestedAndStopped) {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE) {
                // In lock task mode this Activity stays; make it semi-transparent.
                makeSemiTransparent();
            }
        }
    }

    //Lifecycle functions [E]

    //Final Process before finishing NoticeUIActivity[S]
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Clears the in-progress flag so that requestPermissions can open the dialog again for
        // this request.
        if (mCur != null) {
            mCur.mIsRequestingPermissions = false;
        }
        boolean isCanceled = false;
        if (DEBUG) Log.d(TAG, "onRequestPermissionsResult: permissions="+Arrays.toString(permissions)+" grantResults="+Arrays.toString(grantResults));
        // An empty permissions array is treated as a cancelled request.
        if (permissions.length == 0) {
            isCanceled = true;
        }
        
        if (!isCanceled) {
            // Each permission that was asked is recorded as true under its own name in the
            // PERMISSION_REQUEST_HISTORY_PREF file; commit writes the change synchronously.
            SharedPreferences.Editor prefs = getSharedPreferences(NoticeUIHelper.PERMISSION_REQUEST_HISTORY_PREF, MODE_PRIVATE).edit();
            for (String p : permissions) {
                prefs.putBoolean(p, true);
            }
            prefs.commit();
        }
        // Success is not handled here but sent as MSG_ALL_GRANTED from onResume. When the
        // full-screen UI applies, a blank view replaces the content before the caller is
        // relaunched.
        if (isMandatoryPermissionsAllGranted(permissions, grantResults, mCur.mUiProvider)) {
            mMessage = mMyHandler.obtainMessage(MSG_ALL_GRANTED);
            if (needFullScreenUi()) {
                View v = new View(this);
                setContentView(v);
            }
        } else {
            // A cancel posts arg1 1, so handleSomePermissionsNotGranted treats it as a first
            // attempt and does not finish early; an answered dialog with a force-denied permission
            // posts 0.
            boolean firstTime = isCanceled;
            mCur.mRemainingPermissions = NoticeUIHelper.filterOutGrantedMandatoryPermissions(this, mCur.mPermissions, mCur.mUiProvider);
            // A plain denial with no force-denied permission notifies a bound client and finishes
            // the request, going on to any queued one. A cancel, or a force-denied permission,
            // goes on to the denied flow, which can show guidance toward Settings.
            if (permissions.length > 0 && grantResults.length > 0 && !NoticeUIHelper.hasForceDeniedPermission(this, mCur.mPermissions)) {
                tryFinishWithNoAni();
            } else {
                mMessage = mMyHandler.obtainMessage(MSG_SOME_DENIED, firstTime ? 1 : 0, 0);
            }
        }
    }

    /**
     * Start previous Intent.
     */
    private void handleAllPermissionsGranted() {
        // Acts only on the first caller kind that is present, checked in the same order Request's
        // constructor reads them, and then ends the request through tryFinishWithNoAni. The
        // disclosure accept buttons also end up here without any permission being asked for.
        if (DEBUG) Log.d(TAG, "All permissions granted");
        assert NoticeUIHelper.grantedMandatoryPermissions(this, mCur.mPermissions, mCur.mUiProvider);
        if (mCur.mPreviousActivityIntent != null) {
            // Launch previous Activity.
            Intent i = new Intent(mCur.mPreviousActivityIntent);
            int flags = i.getFlags();
            // NO_ANIMATION suppresses the transition into the relaunched caller, and
            // FORWARD_RESULT passes the result target that startForActivity forwarded on to it.
            flags |= Intent.FLAG_ACTIVITY_NO_ANIMATION;
            flags |= Intent.FLAG_ACTIVITY_FORWARD_RESULT;
            // Start the previous Activity without FLAG_ACTIVITY_NEW_TASK.
            flags &= ~Intent.FLAG_ACTIVITY_NEW_TASK;
            i.setFlags(flags);
            try {
                startActivity(i);
            } catch (SecurityException e) {
                if (e.getMessage().contains("does not have permission to uri") ||
                        e.getMessage().contains("does not have permission to content")) {
                    // See NoticeUIActivity.startForActivity()
                    i.setFlags(i.getFlags() & ~(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
                            Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                    startActivity(i);
                } else {
                    Log.e(TAG, "Cannot re-start " + i, e);
                }
            }
        } else if (mCur.mPreviousServiceIntent != null) {
            // A service caller is started again with its original intent; a receiver gets its
            // broadcast again through LocalBroadcastManager; a widget's update intent goes out as
            // a normal system broadcast.
            startService(mCur.mPreviousServiceIntent);
        } else if (mCur.mPreviousBroadcastIntent != null) {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplicationContext());
            lbm.sendBroadcast(mCur.mPreviousBroadcastIntent);
        } else if (mCur.mWidgetUpdateIntent != null) {
            sendBroadcast(mCur.mWidgetUpdateIntent);
            if (DEBUG) Log.d(TAG, "update widget broadcast");
        } else if (mCur.mBindClient != null) {
            try {
                // A bound client is told over its binder; a RemoteException is logged and the
                // request is still ended.
                mCur.mBindClient.onPermissionGranted();
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to notify client application that all permissions are granted.", e);
            }
        }
        tryFinishWithNoAni();
    }

    /**
     *  (Re)Start Request Permission or Finish with no Animation depends on some conditions.
     */
    private void handleSomePermissionsNotGranted(boolean isFirstTime) {
        // Picks one of three outcomes. Any notice status other than DISABLE shows the notice
        // screen. Otherwise a full-screen request, or more than one queued request, shows the
        // denied screen. Otherwise the activity becomes a transparent host for the system dialog
        // or the Settings popup.
        if (DEBUG) Log.d(TAG, "Some permissions not granted. firstTime="+isFirstTime);
        assert NoticeUIHelper.grantedMandatoryPermissions(this, mCur.mPermissions, mCur.mUiProvider) == false;
        if (mCur.mNoticeUiStatusRequested != NoticeUIHelper.NOTICE_DISABLE) {
            handleShowNoticeUI();
        } else if (needFullScreenUi()) {
            setupFullScreenUi();
        } else {
            if (DEBUG) Log.d(TAG, "Make transparent UI");
            // Example: a dialog answered with a force-denied permission posts arg1 0; with only
            // this request queued, tryFinishWithNoAni empties the queue, finishes and returns
            // true, so no popup follows. If the queue still holds a request after an activity
            // caller, it returns false and the popup is shown.
            if (!isFirstTime) {
                boolean finished = tryFinishWithNoAni();
                if (finished) {
                    return;
                }
            }
            makeTransparent();
            
            // Without a force-denied permission the system dialog is requested again. Otherwise
            // the popup points to Settings, and dismissing it, through either button or by
            // cancelling, ends the request.
            if (NoticeUIHelper.hasForceDeniedPermission(this, mCur.mPermissions) == false) {
                requestPermissions();
            } else {
                showPopup(this, mCur.mRemainingPermissions, mCur.mUiProvider,
                        new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        tryFinishWithNoAni();
                    }
                });
            }
        }
    }

    /**
     * Show Disclosure UI.
     */
    private void handleShowDisclosureUI(){
    	// Acts only when the current request asked for disclosure. A null mCur means
    	// tryFinishWithNoAni already closed the activity, for example inside
    	// handleSomePermissionsNotGranted just before this call in the MSG_SOME_DENIED handler.
    	if (DEBUG) Log.d(TAG, "Show Disclosure UI Screen!");
    	if (mCur == null) {
            Log.e(TAG, "Ignore multiple finishing");
        }else if (mCur.mIsDisclosureUiRequested){
        	// A notice status other than DISABLE takes priority over the plain disclosure screen.
        	if (mCur.mNoticeUiStatusRequested != NoticeUIHelper.NOTICE_DISABLE) handleShowNoticeUI();
        	else	setupDisclosureScreenUi();
    	} 
    }

    /**
     * Builds the disclosure list. The header and footer views are added around the list first,
     * then loadPackageInfoForDisclosureUI fills mPermissionsData, mHeader and mFooter, and only
     * then the adapter is attached. The layout, the list id and the item layout are numeric
     * resource ids.
     */
    private void setupDisclosureScreenUi() {
        setContentView(33751097);
        setupFullScreenWindowsProperties();
        ListView listView = (ListView) findViewById(34472137);
        ListviewAdapter adapter = new ListviewAdapter(this, 33751152, mPermissionsData);
        listView.setDivider(null);
        mHeader = new TextView(this);
        float textSize = 15.0f;
        // Example: a resource value of "16sp" splits to "16" and parses to 16.0. Below release 4
        // the fixed 15.0 stays.
        if (com.lge.os.Build.LGUI_VERSION.RELEASE >= 4) {
            // The resource holds a size string ending with "sp".
            textSize = Float.parseFloat(getResources().getString(34341165).split("sp")[0]);
        }
        // The header's top padding is 24dp, the header's bottom and the footer's top use
        // paddingValue (18dp, or 10dp from release 5), and the footer's bottom is 16dp.
        // applyDimension turns dp into pixels: 24dp at density 2.0 gives 48px.
        int paddingValue = 18;
        if (com.lge.os.Build.LGUI_VERSION.RELEASE >= 5) {
            paddingValue = 10;
        }
        mHeader.setTextSize(textSize);
        mHeader.setPadding(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24.0f, getResources().getDisplayMetrics()), 0,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingValue, getResources().getDisplayMetrics()));
        mHeader.setIncludeFontPadding(false);
        listView.addHeaderView(mHeader);
        mFooter = new TextView(this);
        mFooter.setTextSize(textSize);
        mFooter.setPadding(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingValue, getResources().getDisplayMetrics()), 0,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics()));
        mFooter.setIncludeFontPadding(false);
        listView.addFooterView(mFooter);
        Button button_settings = (Button) findViewById(R.id.button_settings);
        button_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Opens the permission settings and leaves this screen open, so onResume re-checks
                // the request when the user comes back.
                startActivity(NoticeUIHelper.intentForPermissionSettings(NoticeUIActivity.this));
            }
        });
        Button button_accept = (Button) findViewById(R.id.button_accept);
        // Accepting stores IS_FIRST_TIME as false and continues as if granted, without asking for
        // any permission.
        button_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.i(TAG, "User has accepted permissions for package " + mPackageName + ".");
                SharedPreferences.Editor editor = getSharedPreferences(IS_FIRST_TIME, Context.MODE_PRIVATE).edit();
                editor.putBoolean(IS_FIRST_TIME, false);
                editor.commit();
                handleAllPermissionsGranted();
            }
        });
        loadPackageInfoForDisclosureUI();
        listView.setAdapter(adapter);
        Log.i(TAG, "Disclosure UI for package " + mPackageName + " is started.");
    }
    
    /**
     * Show Notice UI
     */
    private void handleShowNoticeUI(){
    	// NOTICE_FIRST_START or NOTICE_START shows the accept variant. NOTICE_DISABLE or
    	// NOTICE_MENU shows the menu variant, which offers only the Settings button and an up arrow.
    	if (DEBUG) Log.d(TAG, "Show Notice UI Screen!");
    	if(NoticeUIHelper.NOTICE_FIRST_START == mCur.mNoticeUiStatusRequested || NoticeUIHelper.NOTICE_START == mCur.mNoticeUiStatusRequested){
    		setupNoticeScreenUi(false);
    	}else 	setupNoticeScreenUi(true);
    }
    
    /**
     * Release 90 and above uses the Flux screens, which rely on the layout set in onCreate; older
     * releases set their own layouts.
     */
    private void setupNoticeScreenUi(boolean isMenuNoticeUI) {
		if (com.lge.os.Build.LGUI_VERSION.RELEASE >= 90) {
			setupNoticeScreenUiFlux(isMenuNoticeUI);
        } else {
        	setupNoticeScreenUiLegacy(isMenuNoticeUI);
        }
	}

    /**
     * Installs the layout's Toolbar as the action bar and hides its title, because AppBarLayout
     * shows the title instead. The up arrow appears only for the menu variant. The toolbar is the
     * one from the layout set in onCreate for release 90 and above.
     */
    private void customizeAppBar(boolean isMenuNoticeUI, String title, boolean expandFlag){
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setActionBar(toolbar);
		getActionBar().setDisplayShowTitleEnabled(false);
		if (isMenuNoticeUI) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
        	getActionBar().setDisplayHomeAsUpEnabled(false);
        }
		AppBarLayout appBar = (AppBarLayout) findViewById(R.id.app_bar);
		if (appBar != null){
			appBar.setAppBarTitle(title);
			appBar.setAppBarGone(false);
			appBar.setAppBarSubTitleVisible(false);
			appBar.setAppBarExpandEnable(expandFlag);
		}
    }
    
    /**
     * Builds one of two screens. If a permission is force-denied and this is not the menu variant,
     * a layout from the system package lists the missing permission groups next to a Settings
     * button. Otherwise the app's own notice list is shown, with either the accept button or the
     * Settings button.
     */
    private void setupNoticeScreenUiLegacy(boolean isMenuNoticeUI) {
    	if(NoticeUIHelper.hasForceDeniedPermission(this, mCur.mPermissions) && (isMenuNoticeUI == false)){
    		// Layouts, ids and strings for the denied screen are looked up by name in the
    		// resources of the "android" package.
    		Resources androidResource = null;
	    	try {
	            androidResource = getPackageManager().getResourcesForApplication("android");
	        } catch (PackageManager.NameNotFoundException e) {
	        }
	    	
	        setContentView(androidResource.getIdentifier("activity_no_permission", "layout", "com.lge"));
	        setupFullScreenWindowsProperties();
	        StringBuilder sb = new StringBuilder();
	        ImageView appIcon = (ImageView) findViewById(androidResource.getIdentifier("activity_no_permission_appicon", "id", "com.lge"));
	        appIcon.setImageDrawable(mCur.mUiProvider.getAppIcon(this));
	        TextView messageView = (TextView) findViewById(androidResource.getIdentifier("activity_no_permission_message", "id", "com.lge"));
	        Button b = (Button) findViewById(androidResource.getIdentifier("activity_no_permission_button", "id", "com.lge"));
	        CharSequence appName = mCur.mUiProvider.getAppName(this, mCur.mPermissions);
	        sb.append( getString(androidResource.getIdentifier("allow_app_to", "string", "com.lge"), appName) );
	        // The TreeSet sorts the group names and drops duplicates, so names B, A, B become two
	        // bullet lines, A then B. A permission whose group lookup throws
	        // IllegalArgumentException is left out.
	        Set<String> groupNames = new TreeSet<String>();
	        if (mCur.mRemainingPermissions.length > 0) {
	            for (String p : mCur.mRemainingPermissions) {
	                try {
	                    groupNames.add((String) NoticeUIHelper.getPermissionGroupName(this, p));
	                } catch (IllegalArgumentException e) {
	                    // Do nothing.
	                }
	            }
	        }
	        for (String g : groupNames) {
	            sb.append("\n");
	            sb.append(getString(R.string.bullet) + " ");
	            sb.append(g);
	        }
	        messageView.setText(sb.toString());
	        TextView subMessageView = (TextView) findViewById(androidResource.getIdentifier("activity_no_permission_sub_message", "id", "com.lge"));
	        // The instruction text comes from getGoToSettingsInstruction, which names the Settings
	        // screens by their labels in the Settings app.
	        CharSequence subMessage = getGoToSettingsInstruction(this, appName, 34407022);
	        subMessageView.setText(subMessage);
	        subMessageView.setVisibility(View.VISIBLE);
	        // The button takes the Settings app's own label. If that package cannot be read, the
	        // button keeps its layout text and gets no click listener.
	        try {
	            Resources res = getPackageManager().getResourcesForApplication("com.android.settings");
	            String settings_title = res.getString(res.getIdentifier("settings_label", "string", "com.android.settings"));
	            b.setText(settings_title);
	            b.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    startActivity(NoticeUIHelper.intentForPermissionSettings(NoticeUIActivity.this));
	                }
	            });
	        } catch (PackageManager.NameNotFoundException e) {
	            // Do nothing.
	        }
	        Log.i(TAG,  "No permission NoticeUI for package " + mPackageName + " is started.");
    	}else{ 
    		setContentView(R.layout.noticeui_activity);
    		setupFullScreenWindowsProperties();
    		setTitle(getString(R.string.kcc_policy_app_permission));
    		ListView listView = (ListView) findViewById(R.id.permissions_listview);
    		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
    		listView.setDivider(null);
    		listView.setFocusable(false);
    		// The adapter is created on mPermissionNoticesData before
    		// loadPermissionInfoForNoticeUI fills it; the list is shared, so the rows appear once
    		// the adapter is attached below.
    		NoticeListviewAdapter listviewadapter = new NoticeListviewAdapter(this,  R.layout.notices_item, mPermissionNoticesData);
    		Button button_settings = (Button) findViewById(R.id.button_settings);
            button_settings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // In the notice screen, opening Settings also closes this activity, unlike the
                    // denied and disclosure screens.
                    startActivity(NoticeUIHelper.intentForPermissionSettings(NoticeUIActivity.this));
                    finish();
                }
            });
            Button button_accept = (Button) findViewById(R.id.button_accept);
            button_accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // mCur is null once tryFinishWithNoAni closed the activity, so a second tap
                    // after finishing does nothing.
                    if (mCur == null) {
                        Log.e(TAG, "Ignore multiple finishing");
                        return;
                    }
                    if (mCur.mIsDisclosureUiRequested) {
                        SharedPreferences.Editor editor = getSharedPreferences(IS_FIRST_TIME, Context.MODE_PRIVATE).edit();
                        editor.putBoolean(IS_FIRST_TIME, false);
                        editor.commit();
                    }if ( NoticeUIHelper.NOTICE_FIRST_START == mCur.mNoticeUiStatusRequested) {
                    	SharedPreferences.Editor editor = getSharedPreferences(IS_FIRST_TIME, Context.MODE_PRIVATE).edit();
                        editor.putBoolean(IS_FIRST_TIME, false);
                        editor.commit();
                    }
                    // Reset to NOTICE_DISABLE so onResume and later checks run the plain permission
                    // flow for this request.
                    mCur.mNoticeUiStatusRequested = NoticeUIHelper.NOTICE_DISABLE;
                    if(isMenuNoticeUI){
                    	finish();
                    }else if((!mCur.mIsDisclosureUiRequested) && hasMandatoryPermission(mCur.mPermissions, mCur.mUiProvider)){
						requestPermissions();
                    } else {
                        handleAllPermissionsGranted();
                    }
                }
            });
            // The menu variant hides accept and shows the up arrow; the accept variant hides
            // Settings. The same visibility is applied again after the list is filled, followed by
            // a focus request on the remaining button.
            if(isMenuNoticeUI) {
            	button_accept.setVisibility(View.GONE);
            	getActionBar().setDisplayHomeAsUpEnabled(true);
            }else {
            	button_settings.setVisibility(View.GONE);
            	getActionBar().setDisplayHomeAsUpEnabled(false);
            }
            loadPermissionInfoForNoticeUI();
    		listView.setAdapter(listviewadapter);
    		if(isMenuNoticeUI) {
            	button_accept.setVisibility(View.GONE);
                Log.i(TAG, "Request focus for settings : "+button_settings.requestFocus());
            } else {
            	button_settings.setVisibility(View.GONE);
                Log.i(TAG, "Request focus for accept : "+button_accept.requestFocus());
            }
            Log.i(TAG, "Notice UI for package " + mPackageName + " is started.");
    	}
	}

    /**
     * Uses the layout set in onCreate, so it never calls setContentView. Both button listeners are
     * installed first, then one of two list contents is chosen. If a permission is force-denied
     * and this is not the menu variant, the app bar shows the app name, only Settings is visible,
     * and the DeniedListviewAdapter lists the missing mandatory groups. Otherwise the notice list
     * is shown with the same button rules as the legacy screen.
     */
    private void setupNoticeScreenUiFlux(boolean isMenuNoticeUI) {
    	Button button_settings = (Button) findViewById(R.id.button_settings);
        button_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startActivity(NoticeUIHelper.intentForPermissionSettings(NoticeUIActivity.this));
                finish();
            }
        });
        Button button_accept = (Button) findViewById(R.id.button_accept);
        button_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (mCur == null) {
                    Log.e(TAG, "Ignore multiple finishing");
                    return;
                }
                // A single check covers both cases that the legacy listener writes separately:
                // disclosure, or a first-start notice.
                if (mCur.mIsDisclosureUiRequested || NoticeUIHelper.NOTICE_FIRST_START == mCur.mNoticeUiStatusRequested ) {
                    SharedPreferences.Editor editor = getSharedPreferences(IS_FIRST_TIME, Context.MODE_PRIVATE).edit();
                    editor.putBoolean(IS_FIRST_TIME, false);
                    editor.commit();
                }
                // Resetting to NOTICE_DISABLE makes onResume and later checks run the plain
                // permission flow for this request.
                mCur.mNoticeUiStatusRequested = NoticeUIHelper.NOTICE_DISABLE;
                if(isMenuNoticeUI){
                	finish();
                }else if((!mCur.mIsDisclosureUiRequested) && hasMandatoryPermission(mCur.mPermissions, mCur.mUiProvider)){
					requestPermissions();
                } else {
                    handleAllPermissionsGranted();
                }
            }
        });
		if(NoticeUIHelper.hasForceDeniedPermission(this, mCur.mPermissions) && (isMenuNoticeUI == false)){
	    	CharSequence appName = mCur.mUiProvider.getAppName(this, mCur.mPermissions);
	    	customizeAppBar(false, appName.toString(), true);
	    	button_settings.setVisibility(View.VISIBLE);
        	button_accept.setVisibility(View.GONE);
        	getActionBar().setDisplayHomeAsUpEnabled(false);

	        Set<String> groupNames = new TreeSet<String>();
	        if (mCur.mRemainingPermissions.length > 0) {
	            for (String p : mCur.mRemainingPermissions) {
	                try {
	                    groupNames.add((String) NoticeUIHelper.getPermissionGroupName(this, p));
	                } catch (IllegalArgumentException e) {
	                    // Do nothing.
	                }
	            }
	        }
	        ListView listView = (ListView) findViewById(R.id.permissions_listview);
    		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
    		listView.setDivider(null);
    		listView.setFocusable(false);
    		// The denied rows come from loadPermissionInfoForNeverAllowUI, which refills the
    		// shared list just before the adapter is attached.
    		DeniedListviewAdapter listviewadapter = new DeniedListviewAdapter(this, R.layout.notices_item_flux, mPermissionNoticesData);
    		loadPermissionInfoForNeverAllowUI();
    		listView.setAdapter(listviewadapter);
	        Log.i(TAG,  "No permission NoticeUI for package " + mPackageName + " is started.");
    	}else{ 
    		ListView listView = (ListView) findViewById(R.id.permissions_listview);
    		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
    		listView.setDivider(null);
    		listView.setFocusable(false);
    		NoticeListviewAdapterFlux listviewadapter = new NoticeListviewAdapterFlux(this, R.layout.notices_item_flux, mPermissionNoticesData);

    		if(isMenuNoticeUI) {
            	button_accept.setVisibility(View.GONE);
            }else {
            	button_settings.setVisibility(View.GONE);
            }

    		loadPermissionInfoForNoticeUI();
    		listView.setAdapter(listviewadapter);
    		if(isMenuNoticeUI) {
            	button_accept.setVisibility(View.GONE);
                Log.i(TAG, "Request focus for settings : "+button_settings.requestFocus());
            } else {
            	button_settings.setVisibility(View.GONE);
                Log.i(TAG, "Request focus for accept : "+button_accept.requestFocus());
            }
            Log.i(TAG, "Notice UI for package " + mPackageName + " is started.");
            // The app bar title is set after the list, using the same permission title string as
            // the legacy screen.
            customizeAppBar(isMenuNoticeUI, getString(R.string.kcc_policy_app_permission), true);
    	}
	}

	/**
	 * Returns true at the first permission the provider marks as mandatory; it returns false for a
	 * null or empty array or a null provider. Example: {A, B} with only B mandatory returns true
	 * after checking both entries.
	 */
	private boolean hasMandatoryPermission(String[] permissions, GuideUiProvider uiProvider) {
		boolean found = false;
		if ((permissions != null) && (permissions.length > 0)) {
			for (String permission : permissions) {
				if ((uiProvider != null) && (true == uiProvider.isMandatoryPermission(permission))) {
					found = true;
					break;
				}
			}
		}
		return found;
	}

	/**
	 * Called from tryFinishWithNoAni before the head is removed, so a bound client receives
	 * onPermissionDenied whenever its request ends with a mandatory permission still missing,
	 * including after a cancel or a dismissed popup. Other caller kinds get no notice.
	 */
	private void notifyPermissionDenialIfNeeded() {
        if (mCur != null && !NoticeUIHelper.grantedMandatoryPermissions(this, mCur.mPermissions, mCur.mUiProvider)) {
            // User denied permissions. Notify this to client.
            if (mCur != null && mCur.mBindClient != null) {
                try {
                    mCur.mBindClient.onPermissionDenied();
                } catch (RemoteException e) {
                    Log.e(TAG, "Failed to notify client application that some permissions are not granted.", e);
                }
            }
        }
    }

    /**
     * Return allow status for permissions
     */
    private boolean isMandatoryPermissionsAllGranted(String[] permissions, int[] grantResult, GuideUiProvider uiProvider) {
        // Walks the dialog results alongside the permissions and returns false at the first entry
        // that was not granted, is in mCur's permission list and is mandatory for the provider. An
        // empty array, which means a cancel, also gives false. Example: permissions {A, B} with
        // results {GRANTED, DENIED} gives false if B is mandatory, and true if B is optional.
        boolean result = false;
        if (permissions.length != 0) {
            for (int i = 0; i < permissions.length; ++i) {
                if (grantResult[i] != PackageManager.PERMISSION_GRANTED && isPermissionRequired(permissions[i])) {
                    if ((true == uiProvider.isMandatoryPermission(permissions[i]))) {
                        return result;
                    }
                }
            }
            result = true;
        }
        return result;
    }

    private String[] getRequiredPermissions() {
        // The required permissions are the full list of the current request, optional ones
        // included.
        return mCur.mPermissions;
    }

    private boolean isPermissionRequired(String p) {
        // A linear search of the current request's permissions; any permission the dialog returns
        // that is not in this list never counts against the result.
        return (Arrays.asList(getRequiredPermissions()).contains(p));
    }

    /**
     * Asks only for mandatory permissions that are not yet held, so optional ones never reach the
     * system dialog from here. mIsRequestingPermissions blocks a second dialog until
     * onRequestPermissionsResult clears it; the flag is parceled, so it survives recreation. If
     * nothing is missing, the request continues as granted. Example: {A, B, C} with A held, B
     * mandatory and C optional asks only for B.
     */
    private void requestPermissions() {
        if (mCur == null) {
            Log.w(TAG, "mCur is null. Is task pinned?? Do nothing.");
            return;
        }
        if (mCur.mIsRequestingPermissions) {
            if (DEBUG) Log.d(TAG, "requestPermissions() ignored during permission request process.");
            return;
        }
        ArrayList<String> unsatisfiedPermissions = new ArrayList<String>();
        for (String permission : getRequiredPermissions()) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                if ((mCur.mUiProvider != null) && (true == mCur.mUiProvider.isMandatoryPermission(permission))) {
                    unsatisfiedPermissions.add(permission);
                    if (DEBUG) Log.d(TAG, "Mandatory Permission " + permission + " unsatisfied. Adding.");
                }
            }
        }
        if (unsatisfiedPermissions.size() == 0) {
            if (DEBUG) Log.d(TAG, "unsatisfiedPermissions size 0");
            handleAllPermissionsGranted();
        } else {
            if (DEBUG) Log.d(TAG, "Open GrantPermissions dialog.");
            requestPermissions(unsatisfiedPermissions.toArray(new String[unsatisfiedPermissions.size()]), 
                    PERMISSIONS_REQUEST_ALL_PERMISSIONS);
            mCur.mIsRequestingPermissions = true;
        }
    }

    private boolean needFullScreenUi() {
        // True when the request asked for full screen, as activity requests do, or when more than
        // one request is queued, for example when a service request arrives while an activity
        // request is on screen.
        return mCur.mIsFullScreenUiRequested || mRequestQueue.size() > 1;
    }

    private void setupFullScreenUi() {
        // Release 90 and above keeps the layout from onCreate; older releases load the
        // no-permission layout from the system package.
        if (com.lge.os.Build.LGUI_VERSION.RELEASE >= 90) {
        	setupFullScreenUiFlux();
        } else {
        	setupFullScreenUiLegacy();
        }
    }

    /**
     * Shows the system package's no-permission layout. Without a force-denied permission every
     * view is hidden and the system dialog is requested over the empty full-screen window. With
     * one, the app icon, a bulleted list of the missing groups, the Settings instruction and a
     * Settings button are shown. Window properties are applied last, after the content is set.
     */
    private void setupFullScreenUiLegacy() {
        if (DEBUG) Log.d(TAG, "Setup full screen ui");
        Resources androidResource = null;
        try {
            androidResource = getPackageManager().getResourcesForApplication("android");
        } catch (PackageManager.NameNotFoundException e) {
        }
        setContentView(androidResource.getIdentifier("activity_no_permission", "layout", "com.lge"));
        ImageView appIcon = (ImageView) findViewById(androidResource.getIdentifier("activity_no_permission_appicon", "id", "com.lge"));
        appIcon.setImageDrawable(mCur.mUiProvider.getAppIcon(this));
        TextView messageView = (TextView) findViewById(androidResource.getIdentifier("activity_no_permission_message", "id", "com.lge"));
        Button b = (Button) findViewById(androidResource.getIdentifier("activity_no_permission_button", "id", "com.lge"));
        CharSequence appName = mCur.mUiProvider.getAppName(this, mCur.mPermissions);
        try {
            ImageView divider = (ImageView) findViewById(androidResource.getIdentifier("activity_no_permission_divider", "id", "com.lge"));
            if (!NoticeUIHelper.hasForceDeniedPermission(this, mCur.mPermissions)) {
                divider.setVisibility(View.GONE);
            }
        } catch (NoSuchFieldError e) {
            // Do nothing.
        }
        if (!NoticeUIHelper.hasForceDeniedPermission(this, mCur.mPermissions)) {
           // No permission has been force-denied. Just show Permission dialog.
            appIcon.setVisibility(View.GONE);
            messageView.setVisibility(View.GONE);
            b.setVisibility(View.GONE);
            requestPermissions();
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append( getString(androidResource.getIdentifier("allow_app_to", "string", "com.lge"), appName) );
            Set<String> groupNames = new TreeSet<String>();
            if (mCur.mRemainingPermissions.length > 0) {
                for (String p : mCur.mRemainingPermissions) {
                    try {
                        groupNames.add((String) NoticeUIHelper.getPermissionGroupName(this, p));
                    } catch (IllegalArgumentException e) {
                        // Do nothing.
                    }
                }
            }
            for (String g : groupNames) {
                sb.append("\n");
                sb.append(getString(R.string.bullet) + " ");
                sb.append(g);
            }
            messageView.setText(sb.toString());
            TextView subMessageView = (TextView) findViewById(androidResource.getIdentifier("activity_no_permission_sub_message", "id", "com.lge"));
            CharSequence subMessage = getGoToSettingsInstruction(this, appName, 34407022);
            subMessageView.setText(subMessage);
            subMessageView.setVisibility(View.VISIBLE);
            try {
                Resources res = getPackageManager().getResourcesForApplication("com.android.settings");
                String settings_title = res.getString(res.getIdentifier("settings_label", "string", "com.android.settings"));
                b.setText(settings_title);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(NoticeUIHelper.intentForPermissionSettings(NoticeUIActivity.this));
                    }
                });
            } catch (PackageManager.NameNotFoundException e) {
                // Do nothing.
            }
        }
        setupFullScreenWindowsProperties();
        assert(getWindow().isFloating() == false);
    }

    /**
     * Denied screen for release 90 and above. Only the Settings button is visible, and the list
     * shows this request's mandatory permission groups that are not yet granted. Unlike the legacy
     * screen it never opens the system dialog, and its accept listener is installed on a button
     * that is hidden right after.
     */
    private void setupFullScreenUiFlux() {
    	String appName = mCur.mUiProvider.getAppName(this, mCur.mPermissions).toString();
    	customizeAppBar(false, appName, true);
    	Button button_settings = (Button) findViewById(R.id.button_settings);
        button_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startActivity(NoticeUIHelper.intentForPermissionSettings(NoticeUIActivity.this));
            }
        });
        Button button_accept = (Button) findViewById(R.id.button_accept);
        button_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.i(TAG, "User has accepted permissions for package " + mPackageName + ".");
                SharedPreferences.Editor editor = getSharedPreferences(IS_FIRST_TIME, Context.MODE_PRIVATE).edit();
                editor.putBoolean(IS_FIRST_TIME, false);
                editor.commit();
                handleAllPermissionsGranted();
            }
        });
    	button_settings.setVisibility(View.VISIBLE);
    	button_accept.setVisibility(View.GONE);
    	ListView listView = (ListView) findViewById(R.id.permissions_listview);
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		listView.setDivider(null);
		listView.setFocusable(false);
		DeniedListviewAdapter listviewadapter = new DeniedListviewAdapter(this, R.layout.notices_item_flux, mPermissionNoticesData);
		loadPermissionInfoForNeverAllowUI();
		listView.setAdapter(listviewadapter);
        assert(getWindow().isFloating() == false);
    }

    public int getColorBackgroundFromTheme(Context c) {
    	// Without the theme flag this returns opaque white. Otherwise it is the theme's
    	// colorBackground, or 0 (transparent) when that is unset.
    	int color = Color.WHITE;
        TypedArray lgTheme = c.obtainStyledAttributes(new int[]{33619972});
        boolean isUseLGTheme =  lgTheme.getBoolean(0, false);
        lgTheme.recycle();
        if(isUseLGTheme){
        	TypedArray style = c.getTheme().obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
        	color = style.getColor(0, 0);
        	style.recycle();
        }
        return color;
    }

    /**
     * Turns the window into an opaque full-screen one: a theme background, MATCH_PARENT size,
     * layout in screen, no translucent status bar, and convertFromTranslucent. It then applies the
     * caller's colors from the launch intent, unless the asset sequence shows the theme has
     * changed since the caller captured them.
     */
    private void setupFullScreenWindowsProperties() {
        getWindow().setBackgroundDrawable(new ColorDrawable(getColorBackgroundFromTheme(this)));
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        convertFromTranslucent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int oldAssetSeq = getIntent().getIntExtra(EXTRA_ASSETSEQ, 0);
            Configuration config = getResources().getConfiguration();
            int currentAssetSeq = 0;
            if (config != null) {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                    currentAssetSeq = getAssetSeq(config, "assetSeq");
                } else {
                	currentAssetSeq = getAssetSeq(config, "assetsSeq");
                }
            }            
            // Example: sent 5 with a current value of 7 returns here; a sent value of 0, from an
            // older API or a non-activity caller, never returns here.
            if (oldAssetSeq > 0 && oldAssetSeq < currentAssetSeq) {
                if (DEBUG) Log.d(TAG, "setupFullScreenWindowsProperties notifyed theme changed. " + oldAssetSeq + " -> " + currentAssetSeq);
                // Theme is changed! Passed style information is outdated.
                return;
            }
        }
        // Transparent and pure white are treated as no color and leave the action bar unchanged;
        // non-activity callers send no color, so the default of 0 also skips this.
        int titleBarColor = getIntent().getIntExtra(EXTRA_TITLEBAR_COLOR, 0);
        if (titleBarColor != Color.TRANSPARENT && titleBarColor != Color.WHITE) {
            ActionBar ab = getActionBar();
            if (ab != null) {
                ab.setBackgroundDrawable(new ColorDrawable(titleBarColor));
            }
        }
        // The status bar color defaults to the title bar color and falls back to it when not fully
        // opaque: 0x80FF0000 has alpha 128, so titleBarColor is used instead.
        int statusBarColor = getIntent().getIntExtra(EXTRA_STATUSBAR_COLOR, titleBarColor);
        if (Color.alpha(statusBarColor) < 255) {
            statusBarColor = titleBarColor;
        }
        if (statusBarColor != Color.TRANSPARENT && statusBarColor != Color.WHITE) {
            getWindow().setStatusBarColor(statusBarColor);
        }
        // When the caller's window asked for a light status bar, the flag is added to the existing
        // system UI flags instead of replacing them.
        boolean light_statusbar_color = getIntent().getBooleanExtra(EXTRA_LIGHT_STATUSBAR_COLOR, false);
        if (light_statusbar_color){
        	View decoView = getWindow().getDecorView();
        	decoView.setSystemUiVisibility(decoView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Prepares the window to host only the system dialog or the popup: wrap-content size, a
     * translucent status bar, the orientation of the activity behind, and a hidden action bar with
     * an empty title.
     */
    private void makeTransparent() {
		getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
		ActionBar ab = getActionBar();
		if (ab != null) {
			ab.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			ab.hide();
		}
		getWindow().setTitle("");
	}

    private void makeSemiTransparent() {
        makeTransparent();
        // Shrink the window and dim the screen behind it.
        getWindow().setLayout(0, 0);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // A dimAmount of 0.8 darkens what is behind the window to 20 percent of its brightness.
        lp.dimAmount = 0.8f;
        lp.gravity = Gravity.CENTER;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH);
    }


    /**
     * Builds a dialog with a numerically identified theme. The app name is the title; the message
     * is an intro string, then a "- " line for each sorted, unique permission group, a blank line
     * and the Settings instruction. Title, message and both buttons are set in one chain inside
     * the try, so if the Settings package cannot be read the dialog shows none of them. Both
     * buttons end up dismissing the dialog, which fires dismissListener.
     */
    static void showPopup(Activity activity, String[] permissions,
            GuideUiProvider uiProvider, DialogInterface.OnDismissListener dismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, 34210251);
        CharSequence appName = uiProvider.getAppName(activity, permissions);
        StringBuilder sb = new StringBuilder();
        sb.append( activity.getString(34406801) );
        Set<String> groupNames = new TreeSet<String>();
        if (permissions.length > 0) {
            for (String p : permissions) {
                try {
                    groupNames.add((String) NoticeUIHelper.getPermissionGroupName(activity, p));
                } catch (IllegalArgumentException e) {
                    // Do nothing.
                }
            }
            for (String g : groupNames) {
                sb.append("\n");
                sb.append("- ");
                sb.append(g);
            }
        }
        sb.append("\n");
        CharSequence message2 = getGoToSettingsInstruction(activity, appName, 34407022);
        sb.append("\n");
        sb.append(message2);
        try {
            Resources res = activity.getPackageManager().getResourcesForApplication("com.android.settings");
            String settings_title = res.getString(res.getIdentifier("settings_label", "string", "com.android.settings"));
            builder.setTitle( appName )
                    .setMessage( sb.toString() )
                    .setNegativeButton( 34406799, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton( settings_title , new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            activity.startActivity(NoticeUIHelper.intentForPermissionSettings(activity));
                        }
                    });
        } catch (PackageManager.NameNotFoundException e1) {
            // Do nothing.
        }
        AlertDialog dialog = builder.create();
        if (dismissListener != null) {
            dialog.setOnDismissListener(dismissListener);
        }
        dialog.show();
    }


    /**
     * Ends the head request. It notifies a bound client of a denial if mandatory permissions are
     * still missing, then removes the head. With the queue empty, the activity finishes without a
     * transition and it returns true. Otherwise, if the ended request came from a service,
     * receiver, widget or bound client, it dispatches the next one right away and returns that
     * result; after an activity request it returns false and waits for onResume to notice the new
     * head.
     */
    private boolean tryFinishWithNoAni() {
        // do not use animations.
        boolean finished = true;
        if (DEBUG) Log.d(TAG, "Finish current request");
        notifyPermissionDenialIfNeeded();
        mRequestQueue.poll();
        if (mRequestQueue.isEmpty()) {
            if (DEBUG) Log.d(TAG, "Really finish");
            finish();
            // Clearing mCur makes later callbacks and button taps see null and stop;
            // mIsFinishRequested lets onStop record the finished-and-stopped state.
            mRequestQueue.clear();
            mCur = null;
            mIsFinishRequested = true;
            // Called right after finish() so that the closing transition is also suppressed.
            overridePendingTransition(0, 0);
        } else {
            if (mCur.mPreviousServiceIntent != null) {
                // Start next request after a service request.
                finished = handleNextRequest();
            } else if (mCur.mPreviousBroadcastIntent != null) {
                // Start next request after a broadcast receiver request.
                finished = handleNextRequest();
            } else if (mCur.mWidgetUpdateIntent != null) {
                // Start next request after an appwidget request.
                finished = handleNextRequest();
            } else if (mCur.mBindClient != null) {
                // Start next request after a bound client request.
                finished = handleNextRequest();
            } else {
                finished = false;
            }
        }
        return finished;
    }

    //Final Process before finishing NoticeUIActivity[E]

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Acts only when the activity is visible again after it finished and stopped (see
        // onResume); the first touch down removes the head and tries to finish again.
        if (mIsFinishedRequestedAndStopped && e.getAction() == MotionEvent.ACTION_DOWN) {
            tryFinishWithNoAni();
        }
        return super.onTouchEvent(e);
    }
    
    //Get Information necessary for Permission Request UI [S]
    /**
     * Load Permission information from Package Manager
     */
    private void loadPermissionInfoForNoticeUI(){
        // Fills mPermissionNoticesData in display order: a header row with the app icon and a
        // guide text (text1 for FIRST_START or START, text2 otherwise), then a "required" subtitle
        // with the mandatory groups, then a "permissions" subtitle with the optional groups. Only
        // dangerous permissions produce a group row. If the package info cannot be loaded, the
        // list keeps its previous contents.
        try {
            mPackageInfo = mPm.getPackageInfo(mPackageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Package not found."+e);
        }
        if (mPackageInfo == null) {
            Log.w(TAG, "mPackageInfo is null");
            return;
        }
        mPermissionNoticesData.clear();
        
        ApplicationInfo appInfo = mPackageInfo.applicationInfo;
        CharSequence appName = appInfo.loadLabel(mPm);
        Drawable appIcon = mCur.mUiProvider.getAppIcon(this);
        if( (NoticeUIHelper.NOTICE_FIRST_START == mCur.mNoticeUiStatusRequested) || (NoticeUIHelper.NOTICE_START ==  mCur.mNoticeUiStatusRequested)){ 
        	mPermissionNoticesData.add(new PermissionNoticeItem(appIcon, getString(R.string.kcc_policy_guide_text1, appName), null));
        }else{
        	mPermissionNoticesData.add(new PermissionNoticeItem(appIcon, getString(R.string.kcc_policy_guide_text2, appName), null));
        }
        
        String[] displayPermissions = null;
        if (mCur.mIsDisclosureUiRequested) {
            // The array name is built from the package name with dots replaced by underscores, so
            // a.b.c looks up core_permissions_of_a_b_c in the system resources. An id of 0 means
            // there is no such array, and the list then holds only the header row.
            String arrayName = "core_permissions_of_" + mPackageName.replace(".", "_");
            int arrayId = Resources.getSystem().getIdentifier(arrayName, "array", "com.lge.internal");
            if (arrayId == 0)
                return;
            ArrayList<String> corePermissions = new ArrayList<String>();
            Collections.addAll(corePermissions, Resources.getSystem().getStringArray(arrayId));
            displayPermissions = new String[corePermissions.size()];
            corePermissions.toArray(displayPermissions);
        } else if (NoticeUIHelper.NOTICE_FIRST_START == mCur.mNoticeUiStatusRequested) {
        	displayPermissions = mCur.mPermissions;
        } else if (NoticeUIHelper.NOTICE_START == mCur.mNoticeUiStatusRequested) {
        	displayPermissions = mCur.mPermissions;
        } else {
        	displayPermissions = mCur.mPermissions;
        }
        
        // First pass, for mandatory permissions. The subtitle row is added just before the first
        // mandatory group, so it is left out when there is none.
        boolean addedMandatorySubTitle = false;
        if(displayPermissions != null && displayPermissions.length > 0){
            ArrayList<CharSequence> permissionGroup = new ArrayList<CharSequence>();
            for (String p : displayPermissions) {
                CharSequence groupName = null;
                Drawable groupIcon = null;
                try {
                        PermissionInfo pi = mPm.getPermissionInfo(p, PackageManager.GET_META_DATA);
                        // A permission that is not dangerous keeps groupName null and adds no row;
                        // a permission the package manager does not know is skipped by the catch
                        // below.
                        if ((pi.protectionLevel & PermissionInfo.PROTECTION_DANGEROUS) == PermissionInfo.PROTECTION_DANGEROUS) {
                            String group = PermissionGroup.getGroupOfPlatformPermission(p);
                            PermissionGroupInfo gi = mPm.getPermissionGroupInfo(group, PackageManager.GET_META_DATA);
                            groupName = gi.loadLabel(mPm);
                            groupIcon = mPm.getDrawable("android", gi.icon, null);
                            if (groupIcon == null) {
                                Log.w(TAG, groupName + "'s Icon not found " + gi.icon);
                            }else {
                            	// Tint the icon with the theme's primary text color.
                            	final TypedArray style = getTheme().obtainStyledAttributes(
                                        new int[]{android.R.attr.textColorPrimary});
                            	final int color = style.getColor(0, 0);
                            	style.recycle();
                            	groupIcon.setTint(color);
                            	groupIcon.setTintMode(PorterDuff.Mode.SRC_ATOP);
                            }
                        }
                }catch (PackageManager.NameNotFoundException e) {
                        Log.w(TAG, "Package not found."+e);
                        continue;
                }

                // The group is marked as seen before the mandatory check, so its row depends only
                // on its first listed permission: if P1 (optional) and P2 (mandatory) share group
                // G, G is skipped here and shown in the optional pass with P1's message.
                if(groupName!=null && !permissionGroup.contains(groupName)){
                    permissionGroup.add(groupName);
                    // The provider must return a message for each group that is shown; a null
                    // message throws a RuntimeException.
                    CharSequence message = mCur.mUiProvider.getNoticeMessageForRequestingPermission(this, p);
                    if (message == null) {
                        throw new RuntimeException("App should returns a notice messages.");
                    }
                    PermissionNoticeItem item = new PermissionNoticeItem(groupIcon, groupName.toString(), message.toString());
                    if( true == mCur.mUiProvider.isMandatoryPermission(p)){
                    	if(!addedMandatorySubTitle){
                    		mPermissionNoticesData.add(new PermissionNoticeItem(null, null, getString(R.string.kcc_policy_required)));
                    		addedMandatorySubTitle = true;
                    	}
                    	mPermissionNoticesData.add(item);
                    }
                }
            }
        }
        
        // Second pass over the same list with a fresh set of seen groups, keeping groups whose
        // first listed permission is optional, under their own subtitle.
        boolean addedOptionalSubTitle = false;
        if(displayPermissions != null && displayPermissions.length > 0){
            ArrayList<CharSequence> permissionGroup = new ArrayList<CharSequence>();
            for (String p : displayPermissions) {
                CharSequence groupName = null;
                Drawable groupIcon = null;
                try {
                        PermissionInfo pi = mPm.getPermissionInfo(p, PackageManager.GET_META_DATA);
                        if ((pi.protectionLevel & PermissionInfo.PROTECTION_DANGEROUS) == PermissionInfo.PROTECTION_DANGEROUS) {
                            String group = PermissionGroup.getGroupOfPlatformPermission(p);
                            PermissionGroupInfo gi = mPm.getPermissionGroupInfo(group, PackageManager.GET_META_DATA);
                            groupName = gi.loadLabel(mPm);
                            groupIcon = mPm.getDrawable("android", gi.icon, null);
                            if (groupIcon == null) {
                                Log.w(TAG, groupName + "'s Icon not found " + gi.icon);
                            }else {
                            	// Tint the icon with the theme's primary text color.
                            	final TypedArray style = getTheme().obtainStyledAttributes(
                                        new int[]{android.R.attr.textColorPrimary});
                            	final int color = style.getColor(0, 0);
                            	style.recycle();
                            	groupIcon.setTint(color);
                            	groupIcon.setTintMode(PorterDuff.Mode.SRC_ATOP);
                            }
                        }
                }catch (PackageManager.NameNotFoundException e) {
                        Log.w(TAG, "Package not found."+e);
                        continue;
                }

                if(groupName!=null && !permissionGroup.contains(groupName)){
                    permissionGroup.add(groupName);
                    CharSequence message = mCur.mUiProvider.getNoticeMessageForRequestingPermission(this, p);
                    if (message == null) {
                        throw new RuntimeException("App should returns a notice messages.");
                    }
                    PermissionNoticeItem item = new PermissionNoticeItem(groupIcon, groupName.toString(), message.toString());
                    if( false == mCur.mUiProvider.isMandatoryPermission(p)){
                    	if(!addedOptionalSubTitle){
                    		mPermissionNoticesData.add(new PermissionNoticeItem(null, null, getString(R.string.kcc_policy_permissions)));
                    		addedOptionalSubTitle = true;
                    	}
                    	mPermissionNoticesData.add(item);
                    }
                }
            }
        }
    }
    /**
     * Load Permission information from Package Manager As Denied
     */
    private void loadPermissionInfoForNeverAllowUI() {
        // Builds the list for the denied screen: a head row (a numerically identified string
        // formatted with the app name), then one row for each dangerous group whose first listed
        // permission that is not yet granted is mandatory, then the Settings instruction as a tail
        // row. Permissions already granted are skipped before any group lookup.
        try {
            mPackageInfo = mPm.getPackageInfo(mPackageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Package not found."+e);
        }
        if (mPackageInfo == null) {
            Log.w(TAG, "mPackageInfo is null");
            return;
        }
        mPermissionNoticesData.clear();
        
        ApplicationInfo appInfo = mPackageInfo.applicationInfo;
        CharSequence appName = appInfo.loadLabel(mPm);
        String[] displayPermissions = mCur.mPermissions;
        
        if(displayPermissions != null && displayPermissions.length > 0){
            
        	String head = getString(34406754, appName);
        	// The head and tail rows carry only a name; DeniedListviewAdapter draws such rows as
        	// plain text in the message field.
        	mPermissionNoticesData.add(new PermissionNoticeItem(null, head, null));
        	
            ArrayList<CharSequence> permissionGroup = new ArrayList<CharSequence>();
            for (String p : displayPermissions) {
                CharSequence groupName = null;
                Drawable groupIcon = null;
                try {
                        PermissionInfo pi = mPm.getPermissionInfo(p, PackageManager.GET_META_DATA);
                        if (checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED) {
                            continue;
                        }
                        if ((pi.protectionLevel & PermissionInfo.PROTECTION_DANGEROUS) == PermissionInfo.PROTECTION_DANGEROUS) {
                            String group = PermissionGroup.getGroupOfPlatformPermission(p);
                            PermissionGroupInfo gi = mPm.getPermissionGroupInfo(group, PackageManager.GET_META_DATA);
                            groupName = gi.loadLabel(mPm);
                            groupIcon = mPm.getDrawable("android", gi.icon, null);
                            if (groupIcon == null) {
                                Log.w(TAG, groupName + "'s Icon not found " + gi.icon);
                            }else {
                            	// Tint the icon with the theme's primary text color.
                            	final TypedArray style = getTheme().obtainStyledAttributes(
                                        new int[]{android.R.attr.textColorPrimary});
                            	final int color = style.getColor(0, 0);
                            	style.recycle();
                            	groupIcon.setTint(color);
                            	groupIcon.setTintMode(PorterDuff.Mode.SRC_ATOP);
                            }
                        }
                }catch (PackageManager.NameNotFoundException e) {
                        Log.w(TAG, "Package not found."+e);
                        continue;
                }

                if(groupName!=null && !permissionGroup.contains(groupName)){
                    permissionGroup.add(groupName);
                    CharSequence message = mCur.mUiProvider.getNoticeMessageForRequestingPermission(this, p);
                    if (message == null) {
                        throw new RuntimeException("App should returns a notice messages.");
                    }
                    PermissionNoticeItem item = new PermissionNoticeItem(groupIcon, groupName.toString(), message.toString());
                    if( true == mCur.mUiProvider.isMandatoryPermission(p)){
                    	mPermissionNoticesData.add(item);
                    }
                }
            }
            
            // Notice tail message (how to reach the Settings menu)
            String tail = getGoToSettingsInstruction(this, appName, 34407022);
            mPermissionNoticesData.add(new PermissionNoticeItem(null, tail, null));
        }
    }
    
    /**
     * Maps one of two numeric ids to a system string picked by name, using the "_param_5" variants
     * from API 28 (P) on, and formats it through getGoToSettingsInstruction_POS. Any other resId,
     * or unreadable system resources, gives null.
     */
    private static String getGoToSettingsInstruction(Context context, CharSequence appName, int resId) {
        try {
            Resources res = context.getPackageManager().getResourcesForApplication("android");
            if (resId == 34406902){
            	return 	getGoToSettingsInstruction_POS(context, appName, 
            				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)? res.getIdentifier("disclosure_go_to_settings_param_5", "string", "com.lge")
            				:res.getIdentifier("disclosure_go_to_settings", "string", "com.lge"));
            }
            if (resId == 34407022){
            	return 	getGoToSettingsInstruction_POS(context, appName,
            				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)?res.getIdentifier("instructions_to_go_permission_param_5", "string", "com.lge")
            				:res.getIdentifier("instructions_to_go_permission", "string", "com.lge"));
            }
        } catch (PackageManager.NameNotFoundException e) {
        	Log.e(TAG, "android resource not found" + e);
        }
        return null;
    }
    
    /**
     * Formats resId with five arguments in this order: the Settings app's label, its
     * apps-and-notifications title, its app info label, the app name and its permissions label. A
     * missing Settings package or a missing string is logged and gives null.
     */
    private static String getGoToSettingsInstruction_POS(Context context, CharSequence appName, int resId) {
    	String ins = null;
    	try{
	        Resources res = context.getPackageManager().getResourcesForApplication("com.android.settings");
	        String settings_title = res.getString(res.getIdentifier("settings_label", "string", "com.android.settings"));
	        String apps_and_noti_title = res.getString(res.getIdentifier("lge_app_and_notification_dashboard_title", "string", "com.android.settings"));
	        String apps_info_label = res.getString(res.getIdentifier("application_info_label", "string", "com.android.settings"));
	        String permissions_title = res.getString(res.getIdentifier("permissions_label", "string", "com.android.settings"));
	        ins =  context.getString(resId, settings_title, apps_and_noti_title, apps_info_label, appName, permissions_title);
	    } catch (PackageManager.NameNotFoundException e) {
	    	Log.e(TAG, "Settings Package not found." + e);
	    } catch (Resources.NotFoundException e) {
	    	Log.e(TAG, "Resource not found : string name = lge_app_and_notification_dashboard_title or application_info_label", e);
	    }catch (NullPointerException e) {
	    	Log.e(TAG, "Failed to get resources");
	    }
    	return ins;
    }
    private static String getGoToSettingsInstruction_OOS(Context context, CharSequence appName, int resId) {
    	String ins = null;
    	if ("VZW".equals(com.lge.os.Build.CA_TARGET.OPERATOR)) {}
    	try{
	        Resources res = context.getPackageManager().getResourcesForApplication("com.android.settings");
	        String settings_title = res.getString(res.getIdentifier("settings_label", "string", "com.android.settings"));
	        String apps_and_noti_title = res.getString(res.getIdentifier("lge_app_and_notification_dashboard_title", "string", "com.android.settings"));
	        String apps_info_label = res.getString(res.getIdentifier("application_info_label", "string", "com.android.settings"));
	        String permissions_title = res.getString(res.getIdentifier("permissions_label", "string", "com.android.settings"));
	        ins =  context.getString(resId, settings_title, apps_and_noti_title, apps_info_label, appName, permissions_title);
	    } catch (PackageManager.NameNotFoundException e) {
	    	Log.e(TAG, "Settings Package not found." + e);
	    } catch (Resources.NotFoundException e) {
	    	Log.e(TAG, "Resource not found : string name = lge_app_and_notification_dashboard_title or application_info_label");
	    }catch (NullPointerException e) {
	        Log.e(TAG, "Failed to get resources");
	    }
    	return ins;
    }
    /*
     * Load Permission information from Package Manager
     */
    private void loadPackageInfoForDisclosureUI(){
        // Fills mPermissionsData with one row per dangerous group among the app's requested
        // permissions that are also in the system core-permission array for this package, in
        // requested order; without such an array the list stays empty. It also sets the activity
        // title and the texts of mHeader and mFooter, which setupDisclosureScreenUi has to create
        // first. Unlike the notice lists, no icon tint is applied.
        try {
            mPackageInfo =  mPm.getPackageInfo(mPackageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
        }

        mPermissionsData.clear();
        String[] requestedAllPermissions = mPackageInfo.requestedPermissions;
        ApplicationInfo appInfo = mPackageInfo.applicationInfo;
        CharSequence appName = appInfo.loadLabel(mPm);
        setTitle(appName);
        mHeader.setText(getString(R.string.disclosure_description, appName));
        String goTo = getGoToSettingsInstruction(this, appName, 34406902);
        // mFooter keeps its empty text when the instruction string cannot be built.
        if (goTo != null) {
            mFooter.setText(goTo);
        }

        String arrayName = "core_permissions_of_" + mPackageName.replace(".", "_");
        int arrayId = Resources.getSystem().getIdentifier(arrayName, "array", "com.lge.internal");
        if (arrayId != 0 ) {
            ArrayList<String> corePermissions = new ArrayList<String>();
            Collections.addAll(corePermissions, Resources.getSystem().getStringArray(arrayId));
            ArrayList<CharSequence> permissionGroup = new ArrayList<CharSequence>();

            for(int i = 0; i < requestedAllPermissions.length; i++){
                if (corePermissions.contains(requestedAllPermissions[i])) {
                    CharSequence groupName = null;
                    Drawable groupIcon = null;
                    try {
                            PermissionInfo pi = mPm.getPermissionInfo(requestedAllPermissions[i], PackageManager.GET_META_DATA);
                            if ((pi.protectionLevel & PermissionInfo.PROTECTION_DANGEROUS) == PermissionInfo.PROTECTION_DANGEROUS) {
                                String group = PermissionGroup.getGroupOfPlatformPermission(requestedAllPermissions[i]);
                                PermissionGroupInfo gi = mPm.getPermissionGroupInfo(group, PackageManager.GET_META_DATA);
                                groupName = gi.loadLabel(mPm);
                                groupIcon = mPm.getDrawable("android", gi.icon, null);

                            }
                    }catch (PackageManager.NameNotFoundException e) {
                            continue;
                    }

                    // Only the first permission of each group adds a row, so several core
                    // permissions in one group produce a single row.
                    if(groupName!=null && !permissionGroup.contains(groupName)){
                        permissionGroup.add(groupName);
                        PermissionsItem permission =  new PermissionsItem(groupIcon,groupName.toString());
                        mPermissionsData.add(permission);
                    }
                }
            }
            
        }
    }

    /**
     * One pending request: which caller to resume, the permissions and the UI flags. The
     * constructor sets at most one of the four caller intents or the binder pair, in priority
     * order. The class is Parcelable so the queue survives activity recreation, and writeToParcel
     * and the Parcel constructor must keep the same field order.
     */
    private static class Request implements Parcelable {
        /**
         * Static because Parcelable.Creator has no context; onCreate sets it before any saved
         * Request is read back.
         */
        private static ClassLoader sClassLoader;
        private Intent mPreviousActivityIntent;
        private Intent mPreviousServiceIntent;
        private Intent mPreviousBroadcastIntent;
        private Intent mWidgetUpdateIntent;
        private IClient mBindClient;
        private IService mBindService;
        private String[] mPermissions;
        /**
         * The mandatory permissions not yet granted. handleNextRequest, onResume and
         * onRequestPermissionsResult recompute it, and the denied screens and the popup list its
         * groups.
         */
        private String[] mRemainingPermissions;
        private GuideUiProvider mUiProvider;
        /**
         * True while the system dialog for this request is open; it is parceled, so it survives
         * recreation.
         */
        private boolean mIsRequestingPermissions = false;
        private boolean mIsFullScreenUiRequested = false;
        private boolean mIsDisclosureUiRequested = false;
        /**
         * Notice status. 0 (NOTICE_DISABLE) runs the plain permission flow. 1 (NOTICE_FIRST_START)
         * shows the notice screen with an accept button before any grant check. 2 (NOTICE_START)
         * shows that screen when mandatory permissions are missing and continues as granted
         * otherwise. 3 (NOTICE_MENU) shows the settings-only variant whether or not they are
         * granted, and startForActivity leaves the caller running for it. Pressing accept resets
         * the value to 0.
         */
        private int mNoticeUiStatusRequested = NoticeUIHelper.NOTICE_DISABLE;

        /**
         * Reads every field from the launch intent's extras. The caller kind is the first extra
         * present, in the order activity, service, broadcast, widget, binders. For bound clients
         * the provider comes over the service binder, and a RemoteException falls back to
         * DefaultUiProvider.
         */
        private Request(Intent i, Activity activity) {
            if (DEBUG) Log.d(TAG, "New Request. intent=" + i.toString() + ", package=" + activity.getPackageName());
            mPermissions = i.getStringArrayExtra(EXTRA_PERMISSIONS);
            mUiProvider = (GuideUiProvider) i.getSerializableExtra(EXTRA_UIPROVIDER);

            mRemainingPermissions = NoticeUIHelper.filterOutGrantedMandatoryPermissions(activity, mPermissions, mUiProvider);
            // Missing booleans read as false and a missing notice status reads as 0.
            mIsFullScreenUiRequested = i.getExtras().getBoolean(EXTRA_FULL_SCREEN_UI);
            mIsDisclosureUiRequested = i.getExtras().getBoolean(EXTRA_SHOW_DISCLOSURE_UI);
            mNoticeUiStatusRequested = i.getExtras().getInt(EXTRA_NOTICE_STATUS);
            if (i.hasExtra(EXTRA_PREVIOUS_ACTIVITY_INTENT)) {
                mPreviousActivityIntent = (Intent) i.getExtras().get(EXTRA_PREVIOUS_ACTIVITY_INTENT);
            } else if (i.hasExtra(EXTRA_PREVIOUS_SERVICE_INTENT)) {
                mPreviousServiceIntent = (Intent) i.getExtras().get(EXTRA_PREVIOUS_SERVICE_INTENT);
            } else if (i.hasExtra(EXTRA_PREVIOUS_BROADCAST_INTENT)) {
                mPreviousBroadcastIntent = (Intent) i.getExtras().get(EXTRA_PREVIOUS_BROADCAST_INTENT);
            } else if (i.hasExtra(EXTRA_WIDGET_UPDATE_INTENT)) {
                mWidgetUpdateIntent = (Intent) i.getExtras().get(EXTRA_WIDGET_UPDATE_INTENT);
            } else if (i.hasExtra(EXTRA_BINDERS)) {
                mBindClient = IClient.Stub.asInterface(i.getBundleExtra(EXTRA_BINDERS).getBinder(KEY_CLIENT_BINDER));
                mBindService = IService.Stub.asInterface(i.getBundleExtra(EXTRA_BINDERS).getBinder(KEY_SERVICE_BINDER));
                try {
                    mUiProvider = (GuideUiProvider) mBindService.getUiProviderAsBundle().getSerializable("ui_provider");
                } catch (RemoteException e) {
                    mUiProvider = new DefaultUiProvider();
                    Log.e(TAG, "Failed to get GuideUiProvider: " + e.toString());
                    Log.e(TAG, "Fall back to DefaultUiProvider.");
                }
            }
            assert mUiProvider != null;
            if (DEBUG) dump();
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; a provider that cannot be
         * read back is replaced with a DefaultUiProvider, and the booleans come back from ints
         * where 1 means true.
         */
        private Request(Parcel in) {
            ClassLoader cl = sClassLoader;
            mPreviousActivityIntent = in.readParcelable(cl);
            mPreviousServiceIntent = in.readParcelable(cl);
            mPreviousBroadcastIntent = in.readParcelable(cl);
            mWidgetUpdateIntent = in.readParcelable(cl);
            IBinder b = in.readStrongBinder();
            mBindClient = (b != null) ? IClient.Stub.asInterface(b) : null;
            b = in.readStrongBinder();
            mBindService = (b != null) ? IService.Stub.asInterface(b) : null;
            mPermissions = in.readStringArray();
            mRemainingPermissions = in.readStringArray();
            try {
                mUiProvider = (GuideUiProvider) in.readValue(cl);
            } catch (RuntimeException e) {
                mUiProvider = new DefaultUiProvider();
                Log.w(TAG, "Failed to get GuideUiProvider: " + e.toString());
                Log.w(TAG, "Fall back to DefaultUiProvider.");
            }
            mIsRequestingPermissions = (in.readInt() == 1) ? true : false;
            mIsFullScreenUiRequested = (in.readInt() == 1) ? true : false;
            mIsDisclosureUiRequested = (in.readInt() == 1) ? true : false;
            mNoticeUiStatusRequested = in.readInt();
        }

        private static void setClassLoader(ClassLoader cl) {
            sClassLoader = cl;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeParcelable(mPreviousActivityIntent, 0);
            out.writeParcelable(mPreviousServiceIntent, 0);
            out.writeParcelable(mPreviousBroadcastIntent, 0);
            out.writeParcelable(mWidgetUpdateIntent, 0);
            // Absent binders are written as null and read back as null by the Parcel constructor,
            // which checks before calling asInterface.
            out.writeStrongBinder((mBindClient != null) ? mBindClient.asBinder() : null);
            out.writeStrongBinder((mBindService != null) ? mBindService.asBinder() : null);
            out.writeStringArray(mPermissions);
            out.writeStringArray(mRemainingPermissions);
            // The provider is written with writeValue, so it is read back through sClassLoader in
            // the Parcel constructor.
            out.writeValue(mUiProvider);
            out.writeInt((mIsRequestingPermissions) ? 1 : 0);
            out.writeInt((mIsFullScreenUiRequested) ? 1 : 0);
            out.writeInt((mIsDisclosureUiRequested) ? 1 : 0);
            out.writeInt((mNoticeUiStatusRequested));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Parcelable needs this static CREATOR; onCreate's cast of the restored array entries to
         * Request depends on it.
         */
        public static final Parcelable.Creator<Request> CREATOR
                = new Parcelable.Creator<Request>() {
            @Override
            public Request createFromParcel(Parcel in) {
                return new Request(in);
            }

            @Override
            public Request[] newArray(int size) {
                return new Request[size];
            }
        };

        private void dump() {
            Log.d(TAG, "Dump of request " + this);
            Log.d(TAG, "mPermissions=" + Arrays.toString(mPermissions));
            Log.d(TAG, "mRemainingPermissions=" + Arrays.toString(mRemainingPermissions));
            Log.d(TAG, "mUiProvider=" + mUiProvider);
            if (mPreviousActivityIntent != null) Log.d(TAG, "mPreviousActivityIntent=" + mPreviousActivityIntent);
            if (mPreviousServiceIntent != null) Log.d(TAG, "mPreviousServiceIntent=" + mPreviousServiceIntent);
            if (mPreviousBroadcastIntent != null) Log.d(TAG, "mPreviousBroadcastIntent=" + mPreviousBroadcastIntent);
            if (mWidgetUpdateIntent != null) Log.d(TAG, "mWidgetUpdateIntent=" + mWidgetUpdateIntent);
            if (mBindClient != null) Log.d(TAG, "mBindClient=" + mBindClient);
            if (mBindService != null) Log.d(TAG, "mBindService=" + mBindService);
            Log.d(TAG, "mIsFullScreenUiRequested=" + mIsFullScreenUiRequested);
            Log.d(TAG, "mIsDisclosureUiRequested=" + mIsDisclosureUiRequested);
            Log.d(TAG, "mNoticeUiStatusRequested=" + mNoticeUiStatusRequested);
        }

        @Override
        public boolean equals(Object obj) {
            boolean result;
            if (obj != null && obj instanceof Request) {
                Request other = (Request) obj;
                result = isSame(mPreviousActivityIntent, other.mPreviousActivityIntent) &&
                        isSame(mPreviousBroadcastIntent, other.mPreviousBroadcastIntent) &&
                        isSame(mPreviousServiceIntent, other.mPreviousServiceIntent) &&
                        isSame(mWidgetUpdateIntent, other.mWidgetUpdateIntent) &&
                        isSame(mBindClient, other.mBindClient) &&
                        isSame(mBindService, other.mBindService);
            } else {
                result = super.equals(obj);
            }
            return result;
        }

        private boolean isSame(Object left, Object right) {
            // null matches only null; two Intents use filterEquals; every other pair falls back to
            // equals.
            return (left != null) ?
                    ((left instanceof Intent && right instanceof Intent) ? 
                            ((Intent) left).filterEquals((Intent) right) 
                            : left.equals(right))
                    : (right == null);
        }
    }

    //Get Information necessary for Permission Request UI [E]
    
    //Get Permission Information [S]
    public class PermissionsItem{
        /**
         * Row of the disclosure list: a permission group's icon and label.
         */
        private Drawable icon;
        private String name;

        public Drawable getIcon(){
            return icon;
        }

        public String getName(){
            return name;
        }

        public PermissionsItem(Drawable icon, String name){
            this.icon = icon;
            this.name = name;
        }
    }
    
    /**
     * Row of the notice and denied lists, whose null fields select how the adapters draw it. Icon
     * and name with a null message is the header. A null icon and name with a message is a
     * subtitle. All three set is a permission group, and a name alone is a plain text row.
     */
    public class PermissionNoticeItem {
        private Drawable icon;
        private String name;
        private String message;

        public Drawable getIcon(){
            return icon;
        }

        public String getName(){
            return name;
        }
        
        public String getMessage(){
            return message;
        }
        
        public PermissionNoticeItem(Drawable icon, String name, String message){
            this.icon = icon;
            this.name = name;
            this.message = message;
        }
    }
    //Get Permission Information [E]
    //Adapter for Disclosure UI [S]
    class ListviewAdapter extends BaseAdapter{
        /**
         * Plain adapter for the disclosure list; it reuses convertView and sets the icon and text
         * of each row.
         */
        private LayoutInflater inflater;
        private ArrayList<PermissionsItem> data;
        private int layout;

        public ListviewAdapter(Context context, int layout, ArrayList<PermissionsItem> data){
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.data = data;
            this.layout = layout;
        }

        @Override
        public int getCount(){
            return data.size();
        }

        @Override
        public String getItem(int position){
            return data.get(position).getName();
        }

        @Override
        public long getItemId(int position){
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){

            if(convertView==null){
                convertView = inflater.inflate(layout, parent,false);
            }

            PermissionsItem listviewitem = data.get(position);
            ImageView icon = (ImageView) convertView.findViewById(R.id.iconImageView);
            icon.setImageDrawable(listviewitem.getIcon());
            TextView name = (TextView) convertView.findViewById(R.id.textview);
            setTextSize(name);
            name.setText(listviewitem.getName());
            return convertView;
        }
    }
    //Adapter for Disclosure UI [E]
    
    //Adapter for Recommended UI [S]
    class NoticeListviewAdapter extends BaseAdapter{
        /**
         * Rows are not clickable because isEnabled returns false. getView sets every child's
         * visibility on each call, since a recycled view may have shown a different kind of row.
         */
        private LayoutInflater inflater;
        private ArrayList<PermissionNoticeItem> data;
        private int layout;

        public NoticeListviewAdapter(Context context, int layout, ArrayList<PermissionNoticeItem> data){
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.data = data;
            this.layout = layout;
        }

        @Override
        public int getCount(){
            return data.size();
        }

        @Override
        public String getItem(int position){
            return data.get(position).getName();
        }

        @Override
        public long getItemId(int position){
            return position;
        }
        
        @Override
        public boolean isEnabled(int position){
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){

            if(convertView==null){
                convertView = inflater.inflate(layout, parent,false);
            }

            PermissionNoticeItem listviewitem = data.get(position);
            PermissionNoticeItem nextitem = null;
            if( (position+1) < data.size() ){
                nextitem =  data.get(position+1);
            }
            
            ImageView icon = (ImageView) convertView.findViewById(R.id.iconImageView);
            if(listviewitem.getIcon() != null){
                icon.setImageDrawable(listviewitem.getIcon());
                icon.setVisibility(View.VISIBLE);
            }else{
                icon.setVisibility(View.GONE);
            }
            
            TextView name = (TextView) convertView.findViewById(R.id.textview);
            if(listviewitem.getName() != null){
                setTextSize(name);
                name.setText(listviewitem.getName());
                name.setVisibility(View.VISIBLE);
            }else{
                name.setVisibility(View.GONE);
            }
            
            ImageView subtitleDividerUp = (ImageView) convertView.findViewById(R.id.list_subtitle_divider_up);
            ImageView subtitleDividerDown = (ImageView) convertView.findViewById(R.id.list_subtitle_divider_down);
            ImageView listDivider = (ImageView) convertView.findViewById(R.id.noticeui_list_divider);
            TextView message = (TextView) convertView.findViewById(R.id.messageview);
            LinearLayout itemMssage = (LinearLayout) convertView.findViewById(R.id.item_message);
            TextView subtitle = (TextView) convertView.findViewById(R.id.list_subtitle);
            LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.notices_item);
            if(listviewitem.getMessage() != null){
                if(listviewitem.getIcon() != null){
                	subtitle.setVisibility(View.GONE);
                	message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
                	message.setText(listviewitem.getMessage());
                    message.setVisibility(View.VISIBLE);
                    
                    subtitleDividerUp.setVisibility(View.GONE);
                    subtitleDividerDown.setVisibility(View.GONE);
                    // The divider is hidden above a following row that has no icon, such as a
                    // subtitle, and shown otherwise, including under the last row.
                    if( (nextitem != null) && (nextitem.getIcon() == null ) ){
                    	listDivider.setVisibility(View.GONE);
                    } else {
                    	listDivider.setVisibility(View.VISIBLE);
                    }
                    
                    itemMssage.setVisibility(View.VISIBLE);
                } else {
                    subtitle.setVisibility(View.VISIBLE);
                	subtitle.setText(listviewitem.getMessage());
                	
                    subtitleDividerUp.setVisibility(View.VISIBLE);
                    subtitleDividerDown.setVisibility(View.VISIBLE);
                    
                    listDivider.setVisibility(View.GONE);
                    
                    itemMssage.setVisibility(View.GONE);
                }
            }else{
            	// A row without a message, such as the header, collapses the message text while
            	// keeping its container visible.
            	message.setTextSize(0.0f);
            	message.setVisibility(View.INVISIBLE);
            	listDivider.setVisibility(View.GONE);
                itemMssage.setVisibility(View.VISIBLE);
                subtitle.setVisibility(View.GONE);
            } 
            return convertView;
        }
    }
    
    /**
     * Same row kinds as NoticeListviewAdapter, but group rows get one of four numerically
     * identified foreground drawables chosen by whether the neighbouring rows are also group rows,
     * and there are no subtitle dividers.
     */
    class NoticeListviewAdapterFlux extends BaseAdapter{
        private LayoutInflater inflater;
        private ArrayList<PermissionNoticeItem> data;
        private int layout;

        public NoticeListviewAdapterFlux(Context context, int layout, ArrayList<PermissionNoticeItem> data){
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.data = data;
            this.layout = layout;
        }

        @Override
        public int getCount(){
            return data.size();
        }

        @Override
        public String getItem(int position){
            return data.get(position).getName();
        }

        @Override
        public long getItemId(int position){
            return position;
        }
        
        @Override
        public boolean isEnabled(int position){
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){

            if(convertView==null){
                convertView = inflater.inflate(layout, parent,false);
            }

            PermissionNoticeItem listviewitem = data.get(position);
            PermissionNoticeItem nextitem = null;
            PermissionNoticeItem previousItem = null; 
            if( (position-1) > 0 ){
            	previousItem = data.get(position-1);
            }
            if( (position+1) < data.size() ){
                nextitem =  data.get(position+1);
            }
            
            ImageView icon = (ImageView) convertView.findViewById(R.id.iconImageView);
            if(listviewitem.getIcon() != null){
                icon.setImageDrawable(listviewitem.getIcon());
                icon.setVisibility(View.VISIBLE);
            }else{
                icon.setVisibility(View.GONE);
            }
            
            TextView name = (TextView) convertView.findViewById(R.id.textview);
            if(listviewitem.getName() != null){
                setTextSize(name);
                name.setText(listviewitem.getName());
                name.setVisibility(View.VISIBLE);
            }else{
                name.setVisibility(View.GONE);
            }
            
            ImageView listDivider = (ImageView) convertView.findViewById(R.id.noticeui_list_divider);
            TextView message = (TextView) convertView.findViewById(R.id.messageview);
            LinearLayout itemMssage = (LinearLayout) convertView.findViewById(R.id.item_message);
            TextView subtitle = (TextView) convertView.findViewById(R.id.list_subtitle);
            if(listviewitem.getMessage() != null){
                if(listviewitem.getIcon() != null){
                	subtitle.setVisibility(View.GONE);
                	message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
                	message.setText(listviewitem.getMessage());
                    message.setVisibility(View.VISIBLE);
                    
                    // A following group row keeps the divider; a following subtitle row or the end
                    // of the list hides it.
                    if( (nextitem != null) && (nextitem.getIcon() != null ) ){
                    	listDivider.setVisibility(View.VISIBLE);
                    	if( (previousItem != null) && (previousItem.getIcon() != null ) ){
                    		convertView.setForeground(getDrawable(33687112));
                    	}else {
                    		convertView.setForeground(getDrawable(33687113));
                    	}
                    } else {
                    	listDivider.setVisibility(View.GONE);
                    	if( (previousItem != null) && (previousItem.getIcon() != null ) ){
                    		convertView.setForeground(getDrawable(33687111));
                    	}else {
                    		convertView.setForeground(getDrawable(33687110));
                    	}
                    }
                    
                    itemMssage.setVisibility(View.VISIBLE);
                } else {
                    subtitle.setVisibility(View.VISIBLE);
                	subtitle.setText(listviewitem.getMessage());
                    
                    listDivider.setVisibility(View.GONE);
                    
                    itemMssage.setVisibility(View.GONE);
                }
            }else{
            	convertView.setForeground(getDrawable(33687110));
                message.setVisibility(View.INVISIBLE);
                message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 0.0f);
            	listDivider.setVisibility(View.GONE);
                itemMssage.setVisibility(View.VISIBLE);
                subtitle.setVisibility(View.GONE);
            } 
            return convertView;
        }
    }
    /**
     * Group rows hide the message and show only the icon and the name at 18sp. Name-only rows, the
     * head and the tail, move their text into the message field at 12sp and make the name
     * invisible.
     */
    class DeniedListviewAdapter extends BaseAdapter{
        private LayoutInflater inflater;
        private ArrayList<PermissionNoticeItem> data;
        private int layout;

        public DeniedListviewAdapter(Context context, int layout, ArrayList<PermissionNoticeItem> data){
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.data = data;
            this.layout = layout;
        }

        @Override
        public int getCount(){
            return data.size();
        }

        @Override
        public String getItem(int position){
            return data.get(position).getName();
        }

        @Override
        public long getItemId(int position){
            return position;
        }
        
        @Override
        public boolean isEnabled(int position){
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){

            if(convertView==null){
                convertView = inflater.inflate(layout, parent,false);
            }

            PermissionNoticeItem listviewitem = data.get(position);
            PermissionNoticeItem nextItem = null;
            PermissionNoticeItem previousItem = null;
            if( (position-1) > 0 ){
            	previousItem = data.get(position-1);
            }
            if( (position+1) < data.size() ){
                nextItem =  data.get(position+1);
            }
            
            
            ImageView icon = (ImageView) convertView.findViewById(R.id.iconImageView);
            if(listviewitem.getIcon() != null){
                icon.setImageDrawable(listviewitem.getIcon());
                icon.setVisibility(View.VISIBLE);
            }else{
                icon.setVisibility(View.GONE);
            }
            
            TextView name = (TextView) convertView.findViewById(R.id.textview);
            if(listviewitem.getName() != null){
                setTextSize(name);
                name.setText(listviewitem.getName());
                name.setVisibility(View.VISIBLE);
                // Applied after setTextSize(name), so 18sp is the final size on every release.
                name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
            }else{
                name.setVisibility(View.GONE);
            }
            
            ImageView listDivider = (ImageView) convertView.findViewById(R.id.noticeui_list_divider);
            TextView message = (TextView) convertView.findViewById(R.id.messageview);
            LinearLayout itemMssage = (LinearLayout) convertView.findViewById(R.id.item_message);
            TextView subtitle = (TextView) convertView.findViewById(R.id.list_subtitle);
            if(listviewitem.getMessage() != null){
                if(listviewitem.getIcon() != null){
                	subtitle.setVisibility(View.GONE);
                	message.setTextSize(0.0f);
                    message.setVisibility(View.INVISIBLE);
                    convertView.setForeground(getDrawable(33687112));
                    
                    // The divider is hidden under the last permission row and shown under the
                    // others.
                    if( (nextItem == null) || (nextItem.getIcon() == null ) ){
                    	listDivider.setVisibility(View.GONE);
                    } else {
                    	listDivider.setVisibility(View.VISIBLE);
                    }
                    
                    itemMssage.setVisibility(View.VISIBLE);
                } else {
                    subtitle.setVisibility(View.VISIBLE);
                	subtitle.setText(listviewitem.getMessage());
                    listDivider.setVisibility(View.GONE);
                    itemMssage.setVisibility(View.GONE);
                }
            }else{
                // The foreground for text rows depends on whether a previous row was picked above.
                if(previousItem ==null){
                	convertView.setForeground(getDrawable(33687113));
                }else {
                	convertView.setForeground(getDrawable(33687111));
                }
            	name.setTextSize(0.0f);
            	name.setVisibility(View.INVISIBLE);
            	message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
            	message.setVisibility(View.VISIBLE);
            	message.setText(listviewitem.getName());
            	listDivider.setVisibility(View.GONE);
                itemMssage.setVisibility(View.VISIBLE);
                subtitle.setVisibility(View.GONE);
            } 
            
            return convertView;
        }
    }
    //Adapter for Recommended UI [E]
    
    //For TextView setting [S]
    private void setTextSize(TextView textView) {
       // Below release 4 the text is set to a fixed 15sp; from release 4 on, the size from the
       // layout is kept.
       int powerUxRelease = com.lge.os.Build.LGUI_VERSION.RELEASE;
       if (powerUxRelease < 4) {
          textView.setTextSize(15.0f);
       }
     }
    //For TextView setting [E]
    //For Action Bar [S]
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow, shown only in the menu variant, acts like the Back key, and the item is
		// then passed on to the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			Log.i(TAG, "HomeAsUp");
			super.onBackPressed();
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}   
    //For ActionBar [E]
}
