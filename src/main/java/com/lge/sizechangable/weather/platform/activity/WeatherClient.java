/*
 * Base activity that binds to the weather platform service by explicit component and keeps the
 * IWeatherService stub, a provider helper and a context in protected fields for subclasses.
 * WeatherActivity_FindCityList binds in onCreate and unbinds in onDestroy. isDestroyed lets a
 * connection that completes after destruction be released at once.
 */
package com.lge.sizechangable.weather.platform.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.lge.sizechangable.weather.export.IWeatherService;
import com.lge.sizechangable.weather.platform.provider.WeatherPlatformProviderUtils;

public class WeatherClient extends Activity {

	public static final int SEARCH_CITY = 0;
	public static final int ADD_LOCATION = 1;
	public static final String CALLING_FOR = "calling_for";

	protected Context mContext = null;
	protected WeatherPlatformProviderUtils mPlatformUtils = null;
	protected IWeatherService mWeatherService = null;
	
	String[] permissions = new String[] {
		    Manifest.permission.ACCESS_FINE_LOCATION
		};

	protected ServiceConnection mConnectionStatus = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			if (mWeatherService != null) {
				WeatherClient.this.unbindService(mConnectionStatus);
				// Cleared as unBindPlatformService does, so a later call does not unbind again.
				mWeatherService = null;
			}
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// A binding that completes after onDestroy is released at once instead of being
			// stored.
			if (isDestroyed) {
				WeatherClient.this.unbindService(mConnectionStatus);
			} else {
				mWeatherService = IWeatherService.Stub.asInterface(service);
				// Once connected, the context and helper switch from the activity to the
				// application context.
				mContext = getApplicationContext();
				mPlatformUtils = new WeatherPlatformProviderUtils(mContext);
			}
		}
	};
	/**
	 * Set in onCreate and onDestroy and read by the connection callback.
	 */
	protected boolean isDestroyed = false;

	protected void bindPlatformService() {
		// The activity serves as context until onServiceConnected replaces it.
		mContext = this;

		mPlatformUtils = new WeatherPlatformProviderUtils(mContext);

		Intent mWeatherSeriveIntent = new Intent(
				"com.lge.sizechangable.weather.platform.service.WeatherPlatform.searching");
		mWeatherSeriveIntent.putExtra(CALLING_FOR, SEARCH_CITY);
		mWeatherSeriveIntent
				.setClassName(
						"com.lge.sizechangable.weather.platform",
						"com.lge.sizechangable.weather.platform.service.WeatherPlatform");
		// BIND_AUTO_CREATE creates the service if it is not running.
		bindService(mWeatherSeriveIntent, mConnectionStatus, Context.BIND_AUTO_CREATE);
		
	}

	protected void unBindPlatformService() {
		// Unbinds only while a service is held, so a second call, or a call before connecting,
		// does nothing.
		if(mWeatherService != null) {
			unbindService(mConnectionStatus);
			mWeatherService = null;
		}
	}

	@Override
	protected void onDestroy() {
		isDestroyed = true;
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		isDestroyed = false;
		super.onCreate(savedInstanceState);
	}
}
