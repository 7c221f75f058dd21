/*
 * Bound service that exposes IWeatherService to client apps. Most stub methods hand their work to
 * a new thread or worker and report back through the caller's own listener. The two city requests
 * instead register their listener in mCurrentWeatherClients and deliver results through mHandler,
 * which broadcasts them and then drops each listener. A static flag guarded by sRequestLock lets
 * only one city request run at a time: it is set when a request is accepted and cleared in that
 * request's onResult. mRequestCityWorker holds the running worker so that cancelRequest can reach
 * it.
 */
package com.lge.sizechangable.weather.platform.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.widget.Toast;

import com.lge.support.noticeui.NoticeUIHelper;
import com.lge.sizechangable.weather.export.IWeatherInfoListener;
import com.lge.sizechangable.weather.export.IWeatherService;
import com.lge.sizechangable.weather.export.IWeatherServiceCommonListener;
import com.lge.sizechangable.weather.export.IWeatherServiceCommonListenerWithLocation;
import com.lge.sizechangable.weather.export.WeatherStatus;
import com.lge.sizechangable.weather.platform.R;
import com.lge.sizechangable.weather.platform.dataholder.WeatherInfoForDB;
import com.lge.sizechangable.weather.platform.rearrange.ReArrangeCityListener;
import com.lge.sizechangable.weather.platform.rearrange.ReArrangeCityThread;
import com.lge.sizechangable.weather.platform.remove.RemoveCityListener;
import com.lge.sizechangable.weather.platform.remove.RemoveCityThread;
import com.lge.sizechangable.weather.platform.request.RequestThreadType.ThreadType;
import com.lge.sizechangable.weather.platform.util.NoticeUiDeveloper;
import com.lge.sizechangable.weather.platform.util.SettingUtils;
import com.lge.sizechangable.weather.platform.util.ThirdPartyAppManager;
import com.lge.sizechangable.weather.platform.util.UpdateAlarmManager;
import com.lge.sizechangable.weather.platform.util.WLog;
import com.lge.sizechangable.weather.platform.worker.RequestCityListener;
import com.lge.sizechangable.weather.platform.worker.RequestCityWorker;
import com.lge.sizechangable.weather.platform.worker.WeatherUpdateListener;
import com.lge.sizechangable.weather.platform.worker.WeatherUpdateWorker;

public class WeatherPlatform extends Service {

	private static final String TAG = "platform";

	/**
	 * Location permissions that are checked when a client binds with calling_for 1.
	 */
	public static String[] sPermissions = {
			"android.permission.ACCESS_COARSE_LOCATION",
			"android.permission.ACCESS_FINE_LOCATION",
			"android.permission.ACCESS_BACKGROUND_LOCATION" };

	/**
	 * Message codes for mHandler: a finished city result, and a location step result.
	 */
	final static int SEND_INFO_TO_CLIENT = 1;

	final static int SEND_LOCATION_INFO_TO_CLIENT = 2;

	private Context mContext = null;

	private RequestCityWorker mRequestCityWorker = null;

	/**
	 * Static, so the busy state is shared by every binder thread and service instance; it stays
	 * true from an accepted city request until that request's onResult.
	 */
	private static volatile boolean sIsRequested = false;
	private static Object sRequestLock = new Object();

	@Override
	public IBinder onBind(Intent intent) {
		mContext = this;
		String action = intent.getAction();
		// The searching action with calling_for 0 gets the stub, and so does the plain action with
		// any calling_for. With calling_for 1 the location permissions are checked first, and if
		// some are missing, a non-null binder from requestPermissionsIfNeeded is handed back
		// instead. Any other action, or the searching action with another calling_for, gets null,
		// which refuses the bind.
		IBinder returnValue = null;
		if (action.equals("com.lge.sizechangable.weather.platform.service.WeatherPlatform.searching")
				&& intent.getIntExtra("calling_for", -1) == 0) {
			returnValue = mWeatherPlatformStub;
		} else if (action.equals("com.lge.sizechangable.weather.platform.service.WeatherPlatform")) {
			if (intent.getIntExtra("calling_for", -1) == 1) {
				boolean hasPermissions = NoticeUIHelper.hasPermissions(this, sPermissions);
				if (!hasPermissions) {
					returnValue = NoticeUIHelper.requestPermissionsIfNeeded(this, sPermissions, new NoticeUiDeveloper());
					// When this binder is null, the stub is returned even though permissions are
					// still missing.
					if (returnValue != null) {
						return returnValue;
					}
				}
				returnValue = mWeatherPlatformStub;
			} else {
				returnValue = mWeatherPlatformStub;
			}
		}
		return returnValue;
	}

	/**
	 * Listeners waiting on the current city request; the request methods add them, and each is
	 * removed once it receives its result.
	 */
	private RemoteCallbackList<IWeatherInfoListener> mCurrentWeatherClients = new RemoteCallbackList<IWeatherInfoListener>();

	/**
	 * Created when the service is constructed, so it runs on the main thread, where showToast can
	 * show toasts and the client list is broadcast one message at a time.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			WLog.d(TAG, "handleMessage");

			switch (msg.what) {
			case SEND_INFO_TO_CLIENT:
				try {
					int retCode = msg.arg1;

					showToast(retCode);
					WeatherInfoForDB info = (WeatherInfoForDB) msg.obj;
					sendCLWeatherClients(info, retCode);

				} catch (Exception e) {
					WLog.e(TAG, "Exception:" + e.getMessage());
				}

				break;
			case SEND_LOCATION_INFO_TO_CLIENT:
				int retCode = msg.arg1;
				sendLocationResultToClients(retCode);
				break;

			}
		};
	};

	private IWeatherService.Stub mWeatherPlatformStub = new IWeatherService.Stub() {

		@Override
		public void reArrangeCities(IWeatherServiceCommonListener listener, final int[] cityIndexes, String packageName) throws RemoteException {
			WLog.d(TAG, "Request Re-Arrange City from <" + packageName + "> on " + this.toString());

			// Without a listener nothing is started; otherwise the reorder runs on its own thread,
			// and its result goes straight to the caller's listener rather than through mHandler.
			if (listener == null) {
				WLog.w(TAG, "Listener is null. Plz put the listener parameter.");
			} else {
				final ReArrangeCityListener callback = new ReArrangeCityListener() {

					@Override
					public void onResult(int retCode) {

						try {
							listener.onResult(retCode);
						} catch (RemoteException ex) {
							// A RemoteException means the client is gone; only the stack trace is
							// printed.
							ex.printStackTrace();
						}
					}
				};
				ReArrangeCityThread reArrangeThread = new ReArrangeCityThread(mContext, cityIndexes, callback);
				reArrangeThread.start();
			}
		}

		@Override
		public void getCurrentCityInfoFromDB(final IWeatherInfoListener listener, String packageName) throws RemoteException {
			WLog.d(TAG, "requestRecentInfo from <" + packageName + ">");

			// Reads the stored current city without the busy check and without
			// mCurrentWeatherClients; the result reaches only this caller, on whatever thread the
			// worker calls back.
			RequestCityListener retriever = new RequestCityListener() {

				@Override
				public void onResult(WeatherInfoForDB info, int retCode) {
					try {
						listener.onResult(retCode, info);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onGetLocation(int retcode) {
				}
			};
			new RequestCityWorker(mContext, ThreadType.REQUEST_TYPE_SINGLE_UPDATE, retriever).startHandlerByOption(true);

		}

		private void setRequestStatus(boolean status) {
			// Clears the busy flag under the same lock that isRequestCityAvailable uses.
			synchronized (sRequestLock) {
				sIsRequested = status;
			}
		}

		@Override
		public void requestCityByGeoLocation(IWeatherInfoListener listener, String packageName) throws RemoteException {
			// A refused request returns before its listener is registered, so it gets only the
			// ALREADY_ON_PROCESS reply.
			boolean isAvailableRequest = isRequestCityAvailable(listener, packageName);
			if (!isAvailableRequest) {
				return;
			}
			mRequestCityWorker = new RequestCityWorker(mContext, ThreadType.REQUEST_TYPE_SINGLE_UPDATE, new RequestCityListener() {

				@Override
				public void onResult(WeatherInfoForDB info, int retCode) {
					// Posted to mHandler rather than called here, so the toast and broadcast
					// happen on the handler's thread; clearing the worker and the flag afterwards
					// lets the next request in.
					Message msg = mHandler.obtainMessage(WeatherPlatform.SEND_INFO_TO_CLIENT, retCode, 0, info);
					WLog.d(TAG, "onResult(), Send message");
					mHandler.sendMessage(msg);
					mRequestCityWorker = null;
					setRequestStatus(false);

				}

				@Override
				public void onGetLocation(int retcode) {
					// Location progress goes to every registered client without unregistering
					// them, so they still receive the final result.
					Message msg = mHandler.obtainMessage(WeatherPlatform.SEND_LOCATION_INFO_TO_CLIENT, retcode, 0);
					WLog.d(TAG, "onGetLocation(), Send message");
					mHandler.sendMessage(msg);
				}
			});

			// Registered before the worker starts, so a result that comes back quickly still finds
			// this listener.
			mCurrentWeatherClients.register(listener);
			mRequestCityWorker.startHandlerByOption(false);

		}

		@Override
		public void requestCityByLocationId(IWeatherInfoListener listener, String mLocationId, String packageName) throws RemoteException {

			boolean isAvailableRequest = isRequestCityAvailable(listener, packageName);
			if (!isAvailableRequest) {
				return;
			}

			// A combined id is split on ':' into id, latitude and longitude; for example
			// "COMBI_LOC_LAT_LON:123:35.6:139.7" gives locId "123", lat "35.6" and lon "139.7".
			if (mLocationId.startsWith("COMBI_LOC_LAT_LON")) {
				String[] splits = mLocationId.split(":");
				String locId = splits[1];
				String lat = splits[2];
				String lon = splits[3];
				String cpname = "unImportant";
				mRequestCityWorker = new RequestCityWorker(mContext, ThreadType.REQUEST_TYPE_SINGLE_UPDATE, locId, lat, lon, cpname, new RequestCityListener() {
					@Override
					public void onResult(WeatherInfoForDB info, int retCode) {
						Message msg = mHandler.obtainMessage(WeatherPlatform.SEND_INFO_TO_CLIENT, retCode, 0, info);
						WLog.d(TAG, "Send message");
						mHandler.sendMessage(msg);
						mRequestCityWorker = null;
						setRequestStatus(false);

					}

					// Requests by id forward no location step to clients.
					@Override
					public void onGetLocation(int retcode) {
					}
				});
			} else {
				// Any other id is passed to the worker as it is.
				mRequestCityWorker = new RequestCityWorker(mContext, ThreadType.REQUEST_TYPE_SINGLE_UPDATE, mLocationId, new RequestCityListener() {
					@Override
					public void onResult(WeatherInfoForDB info, int retCode) {
						Message msg = mHandler.obtainMessage(WeatherPlatform.SEND_INFO_TO_CLIENT, retCode, 0, info);
						WLog.d(TAG, "Send message");
						mHandler.sendMessage(msg);
						mRequestCityWorker = null;
						setRequestStatus(false);
					}

					@Override
					public void onGetLocation(int retCode) {
					}
				});

			}
			mCurrentWeatherClients.register(listener);
			mRequestCityWorker.startHandlerByOption(false);
		}

		@Override
		public void cancelRequest() {
			// A local copy, as the result callback may clear the field meanwhile.
			RequestCityWorker worker = mRequestCityWorker;
			if (worker != null) {
				worker.cancel();
			}
		}

		@Override
		public void updateCities(IWeatherServiceCommonListener listener, String packageName) throws RemoteException {
			WLog.d(TAG, "UPDATE CALLED");
			// Updates are not gated by the busy flag, so several may run at once, each on its own
			// thread.
			if (listener == null) {
				WLog.d(TAG, "UpdateCities : listener is null. Plz put listener.");
			} else {
				doUpdateProcess(listener);
			}
		}

		@Override
		public void updateCitiesWithLocationListener(IWeatherServiceCommonListenerWithLocation listener, String packageName) throws RemoteException {
			WLog.d(TAG, "UPDATE with Location listener CALLED");
			if (listener == null) {
				WLog.d(TAG, "UpdateCities : listener is null. Plz put listener.");
			} else {
				// Same process as updateCities, but this listener type also receives location
				// failures.
				doUpdateProcess(listener);
			}
		}

		@Override
		public void removeCity(IWeatherServiceCommonListener listener, int[] cityIndexes, String packageName) throws RemoteException {
			WLog.d(TAG, "REMOVE CALLED");
			if (listener != null) {
				RemoveCityListener retriever = new RemoveCityListener() {

					@Override
					public void onResult(int retCode) {
						try {
							listener.onResult(retCode);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				};
				// With indexes, the thread removes the listed cities; removeCurrentCity uses the
				// constructor without them.
				RemoveCityThread removeCityThread = new RemoveCityThread(mContext, retriever, cityIndexes);
				removeCityThread.start();
			} else {
				WLog.d(TAG, "RemoveCityService.remove : listener is null. Plz put listener.");
			}

		}

		@Override
		public void removeCurrentCity(IWeatherServiceCommonListener listener, String packageName) throws RemoteException {
			WLog.d(TAG, "REMOVE CURRENT CALLED");
			if (listener != null) {
				RemoveCityListener retriever = new RemoveCityListener() {

					@Override
					public void onResult(int retCode) {
						try {
							listener.onResult(retCode);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				};
				RemoveCityThread removeCityThread = new RemoveCityThread(mContext, retriever);
				removeCityThread.start();
			} else {
				WLog.d(TAG, "RemoveCityService.removeCurrent : listener is null. Plz put listener.");
			}
		}

		@Override
		public void registPackageToUsingCurrentLocationList(IWeatherServiceCommonListener listener, String packageName) throws RemoteException {
			WLog.d(TAG, packageName + " calls regist into using current location list.");
			ThirdPartyAppManager manager = new ThirdPartyAppManager(mContext);
			// The package is recorded as using current-location info whether or not a listener is
			// given.
			boolean isSuc = manager.setPackageUsingWeatherInfo(packageName, true);

			boolean isUpdate = SettingUtils.getAutoUpdateState(mContext);
			
			// With auto update off, an alarm is set to refresh only the current location whenever
			// isOtherAppsUsingCurrentInfo reports true.
			if (true != isUpdate && manager.isOtherAppsUsingCurrentInfo()) {
				UpdateAlarmManager.setUpdateOnlyCurrent(mContext, true);
			}

			if (listener != null) {
				int retCode;

				if (isSuc) {
					retCode = WeatherStatus.OK;
				} else {
					// A failure to record the package is reported as 700 rather than as a
					// WeatherStatus constant.
					retCode = 700;
				}

				try {
					listener.onResult(retCode);
				} catch (RemoteException ex) {
					ex.printStackTrace();
				}
			}

		}

		@Override
		public void unRegistPackageFromUsingCurrentLocationList(IWeatherServiceCommonListener listener, String packageName) throws RemoteException {
			WLog.d(TAG, packageName + " calls unRegist from using current location list.");
			ThirdPartyAppManager manager = new ThirdPartyAppManager(mContext);
			boolean isSuc = manager.setPackageUsingWeatherInfo(packageName, false);

			boolean isUpdate = SettingUtils.getAutoUpdateState(mContext);
			
			// The current-only alarm is cancelled when auto update is on or when no other app is
			// reported as using current info, the reverse of the condition that sets it on
			// registration.
			if (isUpdate || !manager.isOtherAppsUsingCurrentInfo()) {

				UpdateAlarmManager.cancelAlarm(mContext, "com.lge.sizechangable.weather.action.update.currentonly");
			}
			if (listener != null) {
				int retCode;

				if (isSuc) {
					retCode = WeatherStatus.OK;
				} else {
					retCode = 700;
				}

				try {
					listener.onResult(retCode);
				} catch (RemoteException ex) {
					ex.printStackTrace();
				}
			}

		}

		private boolean isRequestCityAvailable(IWeatherInfoListener listener, String packageName) throws RemoteException {
			WLog.d(TAG, "Request Add City from <" + packageName + "> on " + this.toString());

			// Read and set under the lock, so two binder threads cannot both pass.
			boolean isRequested;
			synchronized (sRequestLock) {
				isRequested = sIsRequested;
				sIsRequested = true;
			}
			// A refusal leaves the flag true, since the running request still owns it and only
			// that request's onResult clears it; the busy reply carries null info.
			if (isRequested) {
				WLog.w(TAG, "Alread On Processing.");
				if (listener != null) {
					listener.onResult(WeatherStatus.ALREADY_ON_PROCESS, null);
				}
				return false;
			}
			return true;

		}

		private void doUpdateProcess(final Object listener) {
			// Each call starts a new thread with its own WeatherUpdateWorker; the listener is held
			// as an Object so that both listener interfaces share this path.
			Thread thread = new Thread() {
				@Override
				public void run() {
					WeatherUpdateWorker mWorker = new WeatherUpdateWorker(mContext);
					WeatherUpdateListener worklistener = new WeatherUpdateListener() {

						@Override
						public void onResult(int retCode) {
							try {
								if (listener != null) {
									// The result goes to whichever of the two interfaces the
									// listener implements.
									if (listener instanceof IWeatherServiceCommonListener) {
										((IWeatherServiceCommonListener) listener).onResult(retCode);
									} else if (listener instanceof IWeatherServiceCommonListenerWithLocation) {
										((IWeatherServiceCommonListenerWithLocation) listener).onResult(retCode);
									}
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onGetLocation(int retCode) {
							try {
								if (listener != null) {
									if (listener instanceof IWeatherServiceCommonListenerWithLocation) {
										// Only the location-aware listener hears about location,
										// and only for these four failure codes; all other
										// location codes are dropped.
										if (retCode == WeatherStatus.LOCATION_FAIL || retCode == WeatherStatus.LOCATION_FAIL_USE_ID
												|| retCode == WeatherStatus.LOCATION_FAIL_NO_PERMISSION || retCode == WeatherStatus.LOCATION_FAIL_USE_ID_NO_PERMISSION) {
											((IWeatherServiceCommonListenerWithLocation) listener).onGetLocation(retCode);
										}
									}
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					};
					try {
						mWorker.StartUpdate(worklistener, false);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			};

			// The thread id in the name tells concurrent update threads apart in the logs.
			thread.setName("Update Thread In Service " + thread.getId());
			thread.start();
		}
	};

	private void showToast(int retCode) {
		// Only low storage and a full city list show a toast; any other code shows nothing.
		switch (retCode) {
		case WeatherStatus.LOW_MEMORY_STATUS:
			// not enough free Internal Storage space to store your data.
			String format = String.format(getString(R.string.sp_not_enought_storage_NORMAL), getString(R.string.sp_internal_storage_NORMAL));
			Toast.makeText(mContext, format, Toast.LENGTH_SHORT).show();
			break;
		case WeatherStatus.LIST_FULL_STATUS:
			Toast toast = Toast.makeText(mContext, R.string.sp_cannot_add_city_NORMAL, Toast.LENGTH_SHORT);
			toast.show();
			break;
		}

	}

	private void sendLocationResultToClients(int retCode) {
		// beginBroadcast returns the client count, so counting N down visits indices N-1 through
		// 0.
		int N = mCurrentWeatherClients.beginBroadcast();
		while (N > 0) {
			N--;
			try {
				mCurrentWeatherClients.getBroadcastItem(N).onGetLocation(retCode);
			} catch (RemoteException e) {

				WLog.e(TAG, "RemoteException occurs!");
			}
		}
		mCurrentWeatherClients.finishBroadcast();

	}

	private void sendCLWeatherClients(WeatherInfoForDB info, int retCode) {
		WLog.d(TAG, "sendCLWeatherClients / status : " + retCode);
		// Each listener is unregistered right after its result, so one registration receives one
		// result. beginBroadcast works on a snapshot, so unregistering inside the loop doesn't
		// change the items still to visit. A client whose call throws skips the unregister.
		int N = mCurrentWeatherClients.beginBroadcast();
		while (N > 0) {
			N--;
			try {
				WLog.d(TAG, "sendCLWeatherClients : getBroadcastItem n=" + N);
				IWeatherInfoListener item = mCurrentWeatherClients.getBroadcastItem(N);
				mCurrentWeatherClients.getBroadcastItem(N).onResult(retCode, info);
				mCurrentWeatherClients.unregister(item);

			} catch (RemoteException e) {

				WLog.e(TAG, "RemoteException occurs!");
			}
		}
		mCurrentWeatherClients.finishBroadcast();

		WLog.d(TAG, "sendCLWeatherClients finish");
	}

}
