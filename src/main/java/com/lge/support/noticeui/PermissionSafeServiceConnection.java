/*
 * Routes a service binding through a permission check before handing it to the subclass. When the
 * bound binder reports the IService descriptor, it fetches a permission activity and a permission
 * list from that service and launches NoticeUIActivity. A grant rebinds with a copy of the stored
 * intent plus an extra category; a denial unbinds and calls onServiceConnectionFailed. Otherwise,
 * or when setContext was never called, the binder goes straight to
 * onServiceConnectedWithAllPermissions.
 */
package com.lge.support.noticeui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;

public abstract class PermissionSafeServiceConnection implements ServiceConnection {
	private static final String TAG = NoticeUIHelper.class.getSimpleName();
	private static final boolean DEBUG = true;

	private Context mContext;
	private int mFlags;
	private Intent mIntent;

	@Override
	public final void onServiceConnected(final ComponentName name, IBinder binder) {
		// Without a stored context and intent no rebind can be built, so the binder is passed
		// through unchecked.
		if (mContext == null || mIntent == null) {
			onServiceConnectedWithAllPermissions(name, binder);
			return;
		}

		try {
			final String interfaceName = binder.getInterfaceDescriptor();

			// The interface descriptor tells the permission-requesting service apart from the real
			// one.
			if (IService.class.getName().equals(interfaceName)) {
				if (DEBUG) Log.d(TAG, "Remote service lacks some permissions, thus connected to " + name.toString());
				IService service = IService.Stub.asInterface(binder);

				final ComponentName activityName = service.getRequestPermissionActivityName();
				List<String> permissionsList = service.getPermissions();
				String[] permissions = new String[permissionsList.size()];
				permissionsList.toArray(permissions);

				if (DEBUG) Log.d(TAG, "Starting permission request activity");
				NoticeUIActivity.startForBindService(mContext, activityName, permissions, new IClient.Stub() {
					@Override
					public void onPermissionGranted() throws RemoteException {
						if (DEBUG) Log.d(TAG, "All permission granted by user. Now binding to real service");
						// Copying leaves the stored intent unchanged; rebinding reuses this
						// object, so onServiceConnected runs the descriptor check again for the
						// new binder.
						Intent i = new Intent(mIntent);
						i.addCategory(PermissionSafeServiceConnection.class.getName());
						mContext.bindService(i, PermissionSafeServiceConnection.this, mFlags);
					}

					@Override
					public void onPermissionDenied() throws RemoteException {
						if (DEBUG) Log.d(TAG, "Some permissions are NOT granted. Giving up.");
						try {
							// An IllegalArgumentException here is logged and ignored so that the
							// failure callback still runs.
							mContext.unbindService(PermissionSafeServiceConnection.this);
						} catch (IllegalArgumentException e) {
							Log.w(TAG, "Error while unbinding, but ignoring.", e);
						}

						onServiceConnectionFailed(name);
					}
				}, binder, service.isNeedToShowDisclosureUIForBindService());
			} else {
				if (DEBUG) Log.d(TAG, "Connected to the real service with all permissions granted");
				onServiceConnectedWithAllPermissions(name, binder);
			}
		} catch (RemoteException e) {
			// Remote failures are rethrown unchecked because onServiceConnected cannot declare
			// RemoteException.
			throw new RuntimeException(e);
		}
	}

	/* package */void setContext(Context context, Intent intent, int flags) {
		mContext = context;
		mIntent = intent;
		mFlags = flags;
	}

	public abstract void onServiceConnectedWithAllPermissions(final ComponentName name, IBinder binder);

	/**
	 * Does nothing by default; subclasses override it to react to denied permissions.
	 */
	public void onServiceConnectionFailed(final ComponentName name) {
	}
}
