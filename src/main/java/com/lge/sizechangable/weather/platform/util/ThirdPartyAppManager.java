package com.lge.sizechangable.weather.platform.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the set of packages registered for weather info in a private preferences file, plus one
 * key per package recording its last change. Methods lock on this instance only; nested
 * synchronized calls re-enter the same lock.
 */
public class ThirdPartyAppManager {
	/********************************************************
	 * USING WEATHER INFO PREFERENCE
	 ********************************************************/
	private final String mUSING_WEATHER_PREFERENCE_NAME = "prefs_list_using_weatherinfo";
	private final String mUSING_WEATHER_PREFERENCE_KEY = "packages";
	private String mTAG = "3rdPartyManager";

	/********************************************************
	 * member
	 ********************************************************/
	private Context mContext = null;

	/********************************************************
	/* constructor
	 ********************************************************/
	public ThirdPartyAppManager(Context context) {
		mContext = context;
	}

	/********************************************************
	/* public method
	 ********************************************************/
	/* add or remove 3rd party app */
	public synchronized boolean setPackageUsingWeatherInfo(String pkgName,
			boolean bUsingWeather) {
		boolean bReturn = false;
		if (mContext == null) {
			WLog.w(mTAG, "setPackageUsingWeatherInfo : context is null.");
		} else if (pkgName == null) {
			WLog.w(mTAG, "setPackageUsingWeatherInfo : packageName is null.");
		} else {
			SharedPreferences prefs = mContext.getSharedPreferences(
					mUSING_WEATHER_PREFERENCE_NAME, Context.MODE_PRIVATE);
			try {
				// commit is synchronous; its result, true once the write is stored, is returned.
				bReturn = false;
				SharedPreferences.Editor editor = prefs.edit();
				if (bUsingWeather) {
					editor.putStringSet(mUSING_WEATHER_PREFERENCE_KEY,
							savePackageIntoList(pkgName));
				} else {
					editor.putStringSet(mUSING_WEATHER_PREFERENCE_KEY,
							removePackageFromList(pkgName));
				}
				// This per-package note stays in the file after removal and is overwritten on the
				// next call for that package.
				editor.putString(pkgName, "set " + bUsingWeather + " at "
						+ makeTimeString(System.currentTimeMillis()));
				bReturn = editor.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return bReturn;
	}

	private String makeTimeString(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		// MONTH is zero-based, hence the +1; fields are not zero-padded, so nine seconds prints as
		// 9, not 09.
		return cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH) + 1)
				+ "/" + cal.get(Calendar.DAY_OF_MONTH) + "::"
				+ cal.get(Calendar.HOUR_OF_DAY) + ":"
				+ cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND);
	}

	/* add 3rd party app */
	private synchronized Set<String> savePackageIntoList(String packageName) {
		/* get package list using current weather info */
		Set<String> listTarget = getPackageUsingWeatherInfo();

		/* add package if not contain in list */
		if (!listTarget.contains(packageName)) {
			listTarget.add(packageName);
		}
		WLog.d(mTAG, "add to usingWeatherPackage : " + packageName);
		WLog.d(mTAG, "PackageSet : " + listTarget.toString());
		return listTarget;
	}

	/* remove 3rd party app */
	private synchronized Set<String> removePackageFromList(String packageName) {
		/* get package list using current weather info */
		Set<String> listTarget = getPackageUsingWeatherInfo();

		/* remove package if contain in list */
		if (listTarget.contains(packageName)) {
			listTarget.remove(packageName);
		}

		WLog.d(mTAG, "remove from usingWeatherPackage : " + packageName);
		WLog.d(mTAG, "PackageSet : " + listTarget.toString());

		return listTarget;
	}

	/* read packages using weather info from SharedPreference :: Private */
	private synchronized Set<String> getPackageUsingWeatherInfo() {
		// Returns an empty set when the context is null or reading fails, never null.
		Set<String> stringSet = new HashSet<String>();

		if (mContext == null) {
			WLog.w(mTAG, "getPackageUsingWeatherInfo : context is null");
		} else {
			SharedPreferences sharedPreferences = mContext
					.getSharedPreferences(mUSING_WEATHER_PREFERENCE_NAME,
							Context.MODE_PRIVATE);
			try {
				/* copy, since the set returned by SharedPreferences must not be modified */
				stringSet = new HashSet<String>(sharedPreferences.getStringSet(
						mUSING_WEATHER_PREFERENCE_KEY, stringSet));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return stringSet;
	}

	/* is other packages using current weather info? */
	public boolean isOtherAppsUsingCurrentInfo() {
		// Counts registrations only; installed state is checked by verifyRegisteredPackages.
		return (getPackageUsingWeatherInfo().isEmpty() ? false : true);
	}

	/* check exist or not about registered packages and remove not exists */
	public synchronized void verifyRegisteredPackages() {
		Set<String> dataSet = getPackageUsingWeatherInfo();

		WLog.d(mTAG, "Verify registered packages.");

		// Each read returns a fresh copy, so unregistering inside this loop does not change the
		// set being iterated.
		for (String pkgName : dataSet) {
			if (!isPackageExist(pkgName)) {
				setPackageUsingWeatherInfo(pkgName, false);
			}
		}
	}

	/* check exist or not */
	public boolean isPackageExist(String pkgName) {
		boolean bIsExist = false;
		if (mContext == null) {
			return bIsExist;
		}

		try {
			// Only NameNotFoundException counts as missing; other exceptions reach the caller.
			mContext.getPackageManager().getPackageInfo(pkgName,
					PackageManager.GET_ACTIVITIES);
			bIsExist = true;
			WLog.d(mTAG, pkgName + " is exist.");
		} catch (PackageManager.NameNotFoundException e) {
			bIsExist = false;
			WLog.d(mTAG, pkgName + " is not exist.");
		}

		return bIsExist;
	}
}
