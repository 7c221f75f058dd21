/*
 * Static entry points that check whether an app component lacks runtime permissions and, if so,
 * route the user to a prompt: NoticeUIActivity for activities, services, receivers and bound
 * services, or a RemoteViews guide for widgets. Grant state comes from checkSelfPermission, joined
 * with a request-history preferences file. A permission that was asked before and no longer gets a
 * rationale counts as fixed-denied, and the user is sent to settings. A GuideUiProvider decides
 * which permissions are mandatory and supplies texts, and a first-start preference plus system
 * package lists decide whether a disclosure screen comes first.
 */
package com.lge.support.noticeui;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.Trace;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import android.support.v4.content.LocalBroadcastManager;
import com.lge.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NoticeUIHelper {
    private static final boolean DEBUG = true;
	private static final String TAG = NoticeUIHelper.class.getSimpleName();
	/**
	 * Local broadcast action handed to NoticeUIActivity as the receiver callback; its arrival
	 * makes the waiting listener replay the receiver's original intent.
	 */
	private static final String ACTION_BROADCAST_AGAIN = "com.lge.app.permission.action.BROADCAST_AGAIN";
	/**
	 * Preferences file holding one boolean per permission name, true once it has been requested.
	 * handlePermissionRequestResult and NoticeUIActivity write it, and getPermissionStatus reads it.
	 */
	static final String PERMISSION_REQUEST_HISTORY_PREF = "com.lge.app.permission.request_history";
    /**
     * noticeUIstatus values for NoticeUIActivity: none, first launch (launches even when mandatory
     * permissions are all granted), normal request, and opened from a menu by
     * requestNoticeMessage.
     */
    public static final int NOTICE_DISABLE     = 0;
    public static final int NOTICE_FIRST_START = 1;
    public static final int NOTICE_START       = 2;
    public static final int NOTICE_MENU        = 3;
    /**
     * Serves as both the preferences file name and the key inside it; this class only reads it,
     * with a default of true.
     */
    private static String IS_FIRST_TIME         = "isFirstTime";

	/**
	 * NOT_GRANTED_FIXED marks a denied permission that was requested before and now gets no
	 * rationale, the state the helper answers by opening the settings screen.
	 */
	public enum PermissionStatus {
		GRANTED,
		NOT_GRANTED,
		NOT_GRANTED_FIXED,
	}

	/**
	 * True only when every permission is granted; a null or empty array yields false rather than a
	 * vacuous true, and the trace section is closed in finally on every early return.
	 */
	public static boolean hasPermissions(Context context, String[] permissions) {
        boolean result = false;
		Trace.beginSection("hasPermission");
		try {
			if (permissions == null || permissions.length <= 0) {
				return result;
			}
	
			for (String p : permissions) {
				if (context.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
					return result;
				}
			}
			result = true;
		} finally {
			Trace.endSection();
		}
		return result;
	}

	/**
	 * Unlike hasPermissions, a denied permission fails the check only when the provider calls it
	 * mandatory, so with a null provider any non-empty array passes; null or empty arrays still
	 * give false, which callers treat as needing a request.
	 */
	public static boolean grantedMandatoryPermissions(Context context, String[] permissions, GuideUiProvider guideUiProvider) {
        boolean result = false;
		Trace.beginSection("grantedMandatoryPermissions");
		try {
			if (permissions == null || permissions.length <= 0) {
				return result;
			}
	
			for (String p : permissions) {
				if (context.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED
						&& guideUiProvider != null && true == guideUiProvider.isMandatoryPermission(p)) {
					return result;
				}
			}
			result = true;
		} finally {
			Trace.endSection();
		}
		return result;
	}

	/**
	 * Three outcomes: granted; denied and never recorded in the history (NOT_GRANTED); or recorded
	 * and without rationale (NOT_GRANTED_FIXED). Example: denied once with rationale true stays
	 * NOT_GRANTED; once recorded and rationale turns false, it becomes fixed.
	 */
	public static PermissionStatus getPermissionStatus(Context context, String permission) {
        final PermissionStatus status;
		if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
			status = PermissionStatus.GRANTED;
		} else {
            final SharedPreferences pref = context.getSharedPreferences(PERMISSION_REQUEST_HISTORY_PREF, Context.MODE_PRIVATE);
            final boolean isPreviousRequested = pref.getBoolean(permission, false);
            // History is checked first because the rationale is also false before the very first
            // request, which would otherwise look fixed.
            if (!isPreviousRequested) {
                status = PermissionStatus.NOT_GRANTED;
            } else {
                final boolean shouldShowRationale = context.getPackageManager().shouldShowRequestPermissionRationale(permission);
                if (shouldShowRationale) {
                    status = PermissionStatus.NOT_GRANTED;
                } else {
                    status = PermissionStatus.NOT_GRANTED_FIXED;
                }
            }
        }
		return status;
	}

	/**
	 * Keeps the input order and duplicates; a null or empty array gives a zero-length array, never
	 * null.
	 */
	public static String[] filterOutGrantedPermissions(Context context, String[] permissions) {
		ArrayList<String> notGrantedPermissions = new ArrayList<String>();
		if (permissions != null && permissions.length > 0)
		{
			for (String p : permissions) {
					if (context.checkSelfPermission(p) == PackageManager.PERMISSION_DENIED) {
						notGrantedPermissions.add(p);
					}
			}
		}
		String[] requiredPermissions = new String[notGrantedPermissions.size()];
		notGrantedPermissions.toArray(requiredPermissions);
		return requiredPermissions;
	}

	/**
	 * Same filter limited to mandatory permissions, so a null provider always yields an empty
	 * array.
	 */
	public static String[] filterOutGrantedMandatoryPermissions(Context context, String[] permissions, GuideUiProvider guideUiProvider) {
		ArrayList<String> notGrantedMandatoryPermissions = new ArrayList<String>();
		if (permissions != null && permissions.length > 0)
		{
			for (String p : permissions) {
					if (context.checkSelfPermission(p) == PackageManager.PERMISSION_DENIED
							&& guideUiProvider != null && true == guideUiProvider.isMandatoryPermission(p)) {
						notGrantedMandatoryPermissions.add(p);
					}
			}
		}
		String[] requiredPermissions = new String[notGrantedMandatoryPermissions.size()];
		notGrantedMandatoryPermissions.toArray(requiredPermissions);
		return requiredPermissions;
	}

	/**
	 * Stops at the first NOT_GRANTED_FIXED permission; each check may read the history preferences
	 * and query the package manager.
	 */
	public static boolean hasForceDeniedPermission(Context context, String[] permissions) {
		boolean result = false;
		if (permissions == null || permissions.length <= 0) {
			return result;
		}

		for (String perm : permissions) {
			if (getPermissionStatus(context, perm) == PermissionStatus.NOT_GRANTED_FIXED) {
				if (DEBUG) {
					Log.d(TAG, perm + " is force denied.");
				}
				return true;
			}
		}
		return result;
	}

	/**
	 * Maps the permission to its group through PermissionGroup and loads the group's label; a
	 * group the package manager cannot find surfaces as IllegalArgumentException.
	 */
	public static CharSequence getPermissionGroupName(Context context, String permission) {
        final CharSequence name;
        final PackageManager pm = context.getPackageManager();
        try {
            String group = PermissionGroup.getGroupOfPlatformPermission(permission);
            PermissionGroupInfo gi = pm.getPermissionGroupInfo(group, PackageManager.GET_META_DATA);
            name = gi.loadLabel(pm);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        return name;
	}

	/**
	 * Without MANAGE_PERMISSIONS the intent opens the standard app-details screen for this
	 * package; with it, a proxy action opens this package's permission page with the info button
	 * hidden. Contexts that are not activities get FLAG_ACTIVITY_NEW_TASK, which Android requires
	 * to start an activity from them.
	 */
	public static Intent intentForPermissionSettings(Context context) {
		final Intent intent;
		if (PackageManager.PERMISSION_GRANTED != context.checkSelfPermission("com.lge.permission.MANAGE_PERMISSIONS")) {
			intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setData(Uri.parse("package:" + context.getPackageName()));
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
		} else {
			intent = new Intent("com.lge.android.intent.action.MANAGE_APP_PERMISSIONS_PROXY");
			intent.putExtra("com.lge.intent.extra.PACKAGE_NAME", context.getPackageName());
			intent.putExtra("hideInfoButton", true);
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
		}
		return intent;
	}

	/**
	 * Uses the default provider; the next overload also turns the notice on.
	 */
	public static boolean requestPermissionsIfNeeded(Activity activity, String[] permissions) {
		return requestPermissionsIfNeeded(activity, permissions, new DefaultUiProvider());
	}

	public static boolean requestPermissionsIfNeeded(Activity activity, String[] permissions, GuideUiProvider guideUiProvider) {
		return requestPermissionsIfNeeded(activity, permissions, guideUiProvider, true);
	}

    /**
     * Returns true when NoticeUIActivity was launched, false when nothing was needed. Example:
     * first start, all mandatory granted, enableNotice false: status goes 0 to 1, the grant check
     * is bypassed, the activity starts and the result is true.
     */
    public static boolean requestPermissionsIfNeeded(Activity activity, String[] permissions, GuideUiProvider guideUiProvider, boolean enableNotice) {
        boolean result = true;
        int noticeUIstatus = NOTICE_DISABLE;
        if (enableNotice) {
            noticeUIstatus = NOTICE_START;
        }
        
        if (isNeedToShowDisclosureUI(activity)) {
            // First start is not examined here because isNeedToShowDisclosureUI already requires
            // it.
            NoticeUIActivity.startForActivity(activity, permissions, guideUiProvider, true, noticeUIstatus);
        } else {
            if (isFirstStart(activity)) {
                noticeUIstatus = NOTICE_FIRST_START;
            }

            if (grantedMandatoryPermissions(activity, permissions, guideUiProvider) && NOTICE_FIRST_START != noticeUIstatus) {
                result = false;
            } else {
                NoticeUIActivity.startForActivity(activity, permissions, guideUiProvider, false, noticeUIstatus);
            }
        }
        return result;
    }

	public static boolean requestPermissionsIfNeeded(Service service, String[] permissions, Intent callbackIntent) {
		return requestPermissionsIfNeeded(service, permissions, callbackIntent, new DefaultUiProvider());
	}

	/**
	 * True when the activity was started and also when one is needed but callbackIntent is null;
	 * false only when mandatory permissions are granted and no disclosure is due.
	 */
	public static boolean requestPermissionsIfNeeded(Service service, String[] permissions, Intent callbackIntent, GuideUiProvider guideUiProvider) {
		boolean result = true;
		if (isNeedToShowDisclosureUI(service)) {
			if (callbackIntent == null)
				return result;

			NoticeUIActivity.startForService(service, permissions, callbackIntent, guideUiProvider, true);
		} else {
			if (grantedMandatoryPermissions(service, permissions, guideUiProvider)) {
				result = false;
			} else {
				if (callbackIntent == null)
					return result;
	
				NoticeUIActivity.startForService(service, permissions, callbackIntent, guideUiProvider, false);
			}
		}
		return result;
	}

	public static boolean requestPermissionsIfNeeded(Context context, BroadcastReceiver receiver, Intent intent, String[] permissions) {
		return requestPermissionsIfNeeded(context, receiver, intent, permissions, new DefaultUiProvider());
	}

	/**
	 * When mandatory permissions are missing, registers a local listener and starts
	 * NoticeUIActivity with an ACTION_BROADCAST_AGAIN intent as callback, then returns true. No
	 * disclosure check is made on this path.
	 */
	public static boolean requestPermissionsIfNeeded(Context context, final BroadcastReceiver receiver, final Intent intent, String[] permissions, GuideUiProvider guideUiProvider) {
        boolean result = false;
        if (!grantedMandatoryPermissions(context, permissions, guideUiProvider)) {
            final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context.getApplicationContext());
            lbm.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent actionIntent) {
                    if (actionIntent.getAction().equals(ACTION_BROADCAST_AGAIN)) {
                        // Replays the captured original intent rather than actionIntent, then
                        // unregisters so the listener fires once.
                        receiver.onReceive(context, intent);
                        lbm.unregisterReceiver(this);
                    }
                }
            }, new IntentFilter(ACTION_BROADCAST_AGAIN));
            NoticeUIActivity.startForReceiver(context, permissions, new Intent(ACTION_BROADCAST_AGAIN), guideUiProvider, false);
            result = true;
        }
        return result;
	}

	public static boolean requestPermissionsIfNeeded(Context context, AppWidgetProvider widgetProvider, AppWidgetManager manager, int[] appWidgetIds, String[] permissions) {
		return requestPermissionsIfNeeded(context, widgetProvider, manager, appWidgetIds, permissions, new DefaultUiProvider());
	}

	/**
	 * Instead of prompting at once, puts a guide view into the widget and returns true while
	 * mandatory permissions are missing. Tapping it opens NoticeUIActivity carrying an
	 * APPWIDGET_UPDATE intent for appWidgetIds, or the settings screen when a permission is
	 * already force-denied.
	 */
	public static boolean requestPermissionsIfNeeded(Context context, AppWidgetProvider widgetProvider, AppWidgetManager manager, int[] appWidgetIds, String[] permissions, AppWidgetUiProvider uiProvider) {
        boolean result = false;

        if (!grantedMandatoryPermissions(context, permissions, uiProvider)) {
            Intent updateIntent = new Intent(context, widgetProvider.getClass());
            updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            Intent requestPermissionIntent;
            if (!hasForceDeniedPermission(context, permissions)) {
                requestPermissionIntent =
                        NoticeUIActivity.getIntentForAppWidget(context, permissions, updateIntent, uiProvider);
            } else {
                requestPermissionIntent = intentForPermissionSettings(context);
            }
            // With request code 0 and FLAG_UPDATE_CURRENT, an equal PendingIntent from an earlier
            // call gets its extras replaced, so the latest permissions are the ones carried.
            PendingIntent pi = PendingIntent.getActivity(context, 0, requestPermissionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Only still-denied mandatory permissions reach the message and view; a null or empty
			// permissions array also arrives here and gives an empty array.
			String[] requiredPermissions = filterOutGrantedMandatoryPermissions(context, permissions, uiProvider);
            assert (requiredPermissions.length > 0) : "no required permissions.";
            
            final CharSequence message = uiProvider.getGuideMessageForAppWidget(context, requiredPermissions);
            RemoteViews views = uiProvider.getRemoteViews(context, requiredPermissions, pi, message);
            ComponentName name = new ComponentName(context, widgetProvider.getClass());
            // Updating by ComponentName replaces the views of every instance of this provider, not
            // only appWidgetIds.
            manager.updateAppWidget(name, views);
            result = true;
        }
        return result;
	}

	public static boolean requestNoticeMessage(Activity activity, String[] permissions) {
		return requestNoticeMessage(activity, permissions, new DefaultUiProvider());
	}

	/**
	 * Always launches NoticeUIActivity in NOTICE_MENU mode, with no grant or disclosure check.
	 */
	public static boolean requestNoticeMessage(Activity activity, String[] permissions, GuideUiProvider guideUiprovider) {
		NoticeUIActivity.startForActivity(activity, permissions, guideUiprovider, false, NOTICE_MENU);
		return true;
	}

	public static IBinder requestPermissionsIfNeeded(Service service, String[] permissions) {
		return requestPermissionsIfNeeded(service, permissions, new DefaultUiProvider());
	}

	/**
	 * Hands back a TempService binder while mandatory permissions are missing or the disclosure is
	 * due, and null otherwise; BindClient recognises that binder by its interface descriptor.
	 */
	public static IBinder requestPermissionsIfNeeded(Service service, String[] permissions, GuideUiProvider guideUiProvider) {
        return (!grantedMandatoryPermissions(service, permissions, guideUiProvider) || isNeedToShowDisclosureUI(service))
                ? new TempService(service, permissions, guideUiProvider)
                : null;
	}

	/**
	 * A PermissionSafeServiceConnection is given the context, intent and flags and then bound
	 * directly; any other connection goes through BindClient, which reaches conn only after the
	 * permission step.
	 */
	public static boolean bindService(Context context,
			Intent service, ServiceConnection conn, int flags) {
		final boolean result;
		if (conn instanceof PermissionSafeServiceConnection) {
			PermissionSafeServiceConnection psConn = (PermissionSafeServiceConnection)conn;
			psConn.setContext(context, service, flags);
            result = context.bindService(service, conn, flags);
		}
		else {
			BindClient client = new BindClient(context, service, conn, flags);
			result = client.bind();
		}
		return result;
	}

	/**
	 * Marks every permission in the array as requested in the history so later getPermissionStatus
	 * calls can tell fixed denial from never asked. While a mandatory permission is missing and
	 * one is force-denied, it shows a popup if the user started the flow, else a toast naming the
	 * provider's disabled features. Returns true whenever mandatory permissions are missing, even
	 * when nothing is shown.
	 */
	public static boolean handlePermissionRequestResult(Activity activity,
			String[] permissions, boolean isActivatedByUser, GuideUiProvider guideUiProvider) {
        boolean result = false;
        final SharedPreferences pref = activity.getSharedPreferences(PERMISSION_REQUEST_HISTORY_PREF, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();
        if (permissions != null && permissions.length > 0) {
            for (String p : permissions) {
                editor.putBoolean(p, true);
            }
            editor.commit();
        }

        if (!grantedMandatoryPermissions(activity, permissions, guideUiProvider)) {
            if (hasForceDeniedPermission(activity, permissions)) {
                if (isActivatedByUser) {
                    NoticeUIActivity.showPopup(activity, permissions, guideUiProvider, null);
                } else {
                    final CharSequence disabledFeatures = guideUiProvider.getDisabledFeatures(activity, permissions);
                    Toast.makeText(activity, activity.getString(com.lge.internal.R.string.alert_message, disabledFeatures), Toast.LENGTH_SHORT).show();
                }
            }
            result = true;
        }
        return result;
	}

	/**
	 * Two-stage bind: the first bind reaches whatever the target's onBind returns; a TempService
	 * binder leads to the permission activity and a real bind only on grant, any other binder to
	 * an immediate real bind.
	 */
	private static class BindClient {
		private Context mContext;
		private Intent mIntent;
		private ServiceConnection mConn;
		private int mFlags;

		private BindClient(Context c, Intent service, ServiceConnection conn, int flags) {
			mContext = c;
			mIntent = service;
			mConn = conn;
			mFlags = flags;
		}

		private boolean bind() {
			// BIND_AUTO_CREATE is forced so the first bind starts the service and its onBind runs.
			final int flags = mFlags | Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT;
			Intent intent = new Intent(mIntent);
			// The copy keeps the added category out of the caller's intent; implicit intents are
			// rejected before anything is bound.
			if (intent.getComponent() == null) {
				throw new IllegalArgumentException("Intent " + mIntent + " is not explicit. Must be explicit.");
			}
			// The extra category makes this intent differ under filterEquals from mIntent, so the
			// later real bind is a separate binding with its own onBind result.
			intent.addCategory(getClass().getName());
			return mContext.bindService(intent, new ServiceConnection() {

				@Override
				public void onServiceDisconnected(ComponentName name) {
					mConn.onServiceDisconnected(name);
				}
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					try {
						// A TempService descriptor means permissions are pending; any other binder
						// means onBind already returned the real service.
						if (IService.class.getName().equals(service.getInterfaceDescriptor())) {
							Log.d(TAG, "Some permissions are not granted. Connected to "+ name.toString());
							final IService iService = IService.Stub.asInterface(service);
							final ComponentName activityName = iService.getRequestPermissionActivityName();
							final List<String> perms = iService.getPermissions();
							final String[] permissions = new String[perms.size()];
							perms.toArray(permissions);
							Log.d(TAG, "Starting permission request activity");
							// The IClient callback decides the outcome: grant leads to the real
							// bind, denial to a reported disconnect; both release the temporary
							// connection.
							NoticeUIActivity.startForBindService(mContext,
									activityName,
									permissions,
									new IClient.Stub() {
										@Override
										public void onPermissionGranted() throws RemoteException {
											Log.d(TAG, "permission granted. binding to real service");
											bindToRealService();
										}

										@Override
										public void onPermissionDenied() throws RemoteException {
											Log.d(TAG, "Some permissions are NOT granted.");
											// The caller's connection never got
											// onServiceConnected, so denial is reported as a
											// disconnect of the permission activity's component.
											mConn.onServiceDisconnected(activityName);
											unbindFromTemporaryService();
										}
									}, service, iService.isNeedToShowDisclosureUIForBindService());
						}
						else {
							Log.d(TAG, "All permissions granted.");
							bindToRealService();
						}
					} catch (RemoteException e) {
						// A failed remote call is reported like a denial: disconnect, then release
						// the temporary binding.
						mConn.onServiceDisconnected(name);
						unbindFromTemporaryService();
					}
				}

				// The real binding is requested before the temporary one is released, so the
				// service keeps a binding during the switch.
				private void bindToRealService() {
					mContext.bindService(mIntent, mConn, mFlags);
					unbindFromTemporaryService();
				}

				private void unbindFromTemporaryService() {
					// Here this is the anonymous temporary connection, not mConn.
					mContext.unbindService(this);
				}
			}, flags);
		}
	}

	/**
	 * True only for this package on the install-time grant list (base plus operator array), minus
	 * the operator's pregranted-without-disclosure list, and only while isFirstStart holds.
	 * Entries are compared by their text before the first '|'. A missing base array gives false; a
	 * missing operator array gets id 0 and is skipped.
	 */
	private static boolean isNeedToShowDisclosureUI(final Context context) {
		final String packageName = context.getPackageName();
		Log.i(TAG, "isNeedToShowDisclosureUI : " + packageName);
		final Resources res = Resources.getSystem();
		final ArrayList<String> packages = new ArrayList<String>();
		final ArrayList<String> removingPackages = new ArrayList<String>();
        boolean result = false;

		final String[] packageItems;
		try {
			packageItems = res.getStringArray(com.lge.internal.R.array.packages_with_installtime_permissions_grant);
			if (packageItems == null) {
				return false;
			}
		} catch (Resources.NotFoundException e) {
			return false;
		}

		for (String p : packageItems) {
			packages.add(p.split("[|]")[0]);
		}

		{
			// The name is built from the operator code at runtime, so the lookup goes through
			// getIdentifier rather than a compiled resource id.
			final String resName = "packages_with_installtime_permissions_grant_" + Build.CA_TARGET.OPERATOR;
			final int resId = res.getIdentifier(resName, "array", "com.lge.internal");
			if (resId > 0) {
				final String[] operatorPkgs = res.getStringArray(resId);
				for (String p : operatorPkgs) {
					packages.add(p.split("[|]")[0]);
				}
			}
		}

		{
			final String resName = "packages_pregranted_without_disclosure_ui_" + Build.CA_TARGET.OPERATOR;
			final int resId = res.getIdentifier(resName, "array", "com.lge.internal");
			if (resId > 0) {
				final String[] filteringPkgs = res.getStringArray(resId);
				for (String p : filteringPkgs) {
					removingPackages.add(p.split("[|]")[0]);
				}
			}
		}

		if (!removingPackages.isEmpty()) {
			for (String filteringPkg : removingPackages) {
				// removeAll drops every copy, also of a package listed in both the base and
				// operator lists.
				packages.removeAll(Arrays.asList(filteringPkg));
				Log.d(TAG, "Remove packages(" + filteringPkg + ") from disclosure ui");
			}
		}

		// Example: listed, not filtered and the preference unset gives true; the same package once
		// the preference is false gives false.
		result = packages.contains(packageName) ? isFirstStart(context) : false;
		return result;
	}

	private static boolean isFirstStart(final Context context) {
		final SharedPreferences sharedpreferences = context.getSharedPreferences(IS_FIRST_TIME, Context.MODE_PRIVATE);
		return sharedpreferences.getBoolean(IS_FIRST_TIME, true);
	}

	/**
	 * Binder a service hands back while permissions are pending; BindClient reads the permission
	 * list, the activity to launch and the disclosure decision from it, and the provider is served
	 * as a Serializable under "ui_provider".
	 */
	private static class TempService extends IService.Stub {
		private Context mContext;
		private String[] mPermissions;
		private GuideUiProvider mUiProvider;
		private Class<? extends NoticeUIActivity> mNoticeUIActivity;

		private TempService(Context context, String[] permissions, GuideUiProvider guideUiProvider) {
			mContext = context;
			mPermissions = permissions;
			mNoticeUIActivity = guideUiProvider.getNoticeUIActivity();
			mUiProvider = guideUiProvider;
		}

		@Override
		public List<String> getPermissions() throws RemoteException {
			// Arrays.asList is backed by the stored array, and its size decides the array
			// BindClient copies into.
			return Arrays.asList(mPermissions);
		}

		@Override
		public ComponentName getRequestPermissionActivityName()
				throws RemoteException {
			return new ComponentName(mContext, mNoticeUIActivity);
		}

		@Override
		public Bundle getUiProviderAsBundle() throws RemoteException {
			Bundle bundle = new Bundle();
			bundle.putSerializable("ui_provider", mUiProvider);
			return bundle;
		}

		@Override
		public boolean isNeedToShowDisclosureUIForBindService() throws RemoteException {
			// Evaluated on each call with the service's own context, so it reflects the service
			// package's lists and first-start state.
			return isNeedToShowDisclosureUI(mContext);
		}
	}
}
