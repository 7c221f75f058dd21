/*
 * Reads and writes weather rows in a content provider table that holds one row per saved city plus
 * any row flagged as the current location. Reading goes through makeWeatherInfoFromProvider, which
 * fills one shared WeatherInfoForDB from flat columns and rebuilds its hour and day lists from
 * numbered slot columns. Writing goes through makeContentValues, which flattens the object back
 * into those columns and pads unused slots with NA, the marker the readers stop at.
 * saveWeatherInfoIntoProvider inserts or updates at once, while addOperationToList only queues
 * update operations for a caller to apply as a batch. Helper checks report whether a city or the
 * current-location row exists and whether the 20-row limit is reached.
 */
package com.lge.sizechangable.weather.platform.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lge.sizechangable.weather.export.WeatherProvider;
import com.lge.sizechangable.weather.platform.dataholder.SimpleCityInfo;
import com.lge.sizechangable.weather.platform.dataholder.WeatherInfoForDB;
import com.lge.sizechangable.weather.platform.util.WLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * An instance keeps one resolver and one reusable info object, so results from its read methods
 * share state across calls on that instance.
 */
public class WeatherPlatformProviderUtils{
	
	private static final String TAG = "ProviderUtil";
	/**
	 * Single object reused by every read; each call to the row-based reader overwrites its fields
	 * and lists and returns this same instance.
	 */
	private WeatherInfoForDB info;	
	
	/**
	 * Used for every query and write; the constructor ensures it is non-null, so later methods use
	 * it without checking.
	 */
	private ContentResolver mResolver = null;
	
	/**
	 * Row limit checked by isFull; a count of 20 or more counts as full.
	 */
	private final int mMAX_CITY_COUNTER = 20;
	//Constructor
	public WeatherPlatformProviderUtils(Context context) {
		info = new WeatherInfoForDB();	
		// Fails fast with NullPointerException when the context yields no resolver.
		mResolver = context.getContentResolver();
		if (null == mResolver) {
			throw new NullPointerException("mResolver == null!");
		}
	}
	
	//make WeatherInfoFrom Provider(Database)
	//used for geolocation
	
	public WeatherInfoForDB makeWeatherInfoFromProvider(Context context) {
		// Only _id and currentLocation are fetched because this pass just finds the row flagged as
		// the current location.
		Cursor cursor = mResolver.query(WeatherProvider.WEATHER_PLATFORM_URI,
				new String[] {"_id", "currentLocation"}, 
				null, null, null);
		// Stays 0 when no row is flagged or the scan fails, so the lookup below then searches for
		// _id 0 and returns null unless such a row exists.
		int rowId = 0;
		try {
			if (cursor.moveToFirst()) {
				do {
					// Boolean.parseBoolean is true only for the text true in any case, so null or
					// any other value counts as not current; the first row reading true wins.
					if (Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("currentLocation")))) {
						rowId = Integer.parseInt(cursor.getString(cursor.getColumnIndex("_id")));
						break;
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// Any failure during the scan is logged and swallowed; the cursor is still closed and
			// the lookup goes on with whatever rowId was found so far.
			WLog.e(TAG, "Exception Occurs.");
		} finally {
			if (cursor != null) {
				cursor.close();
			}			
		}
		return makeWeatherInfoFromProvider(rowId, context);
	}
	
	
	//used for normal
	public WeatherInfoForDB makeWeatherInfoFromProvider(int rowId, Context context) {
		// Fetches every column of the row whose _id matches; the id is compared as quoted text.
		Cursor cursor = mResolver.query(WeatherProvider.WEATHER_PLATFORM_URI, null, " _id = '" + rowId +"' ", null, null);
		WeatherInfoForDB wInfo = null;
		
		//if there is no weatherInfo.
		if (cursor.getCount() <= 0) {
			// No matching row: the method returns null and leaves the shared info's earlier
			// contents untouched.
			WLog.d(TAG, "No WeatherInfo in DB");
			cursor.close();
		} else {		
			
			// Only the first row of the result is read.
			cursor.moveToFirst();	
						
			try {
				info.mLocationID = cursor.getString(cursor.getColumnIndex("locationID"));
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
			info.CPName = cursor.getString(cursor.getColumnIndex("CPName"));
			info.mCreatedTime = cursor.getString(cursor.getColumnIndex("createdTime"));
			info.mLanguage = cursor.getString(cursor.getColumnIndex("language"));
			info.mUnitTemp = cursor.getString(cursor.getColumnIndex("unitTemp"));
			info.mUnitSpeed = cursor.getString(cursor.getColumnIndex("unitSpeed"));
			
			info.mCityName = cursor.getString(cursor.getColumnIndex("cityName"));
			info.mDistrict = cursor.getString(cursor.getColumnIndex("district"));
			info.mAdminArea = cursor.getString(cursor.getColumnIndex("adminArea"));
			info.mCountry = cursor.getString(cursor.getColumnIndex("country"));

			info.mCurrentLocation = cursor.getString(cursor.getColumnIndex("currentLocation"));
			info.mLatitude = cursor.getString(cursor.getColumnIndex("latitude"));
			info.mLongitude = cursor.getString(cursor.getColumnIndex("longitude"));
			info.mSunRise = cursor.getString(cursor.getColumnIndex("sunRise"));
			info.mSunSet = cursor.getString(cursor.getColumnIndex("sunSet"));
			info.mGMTOffset = cursor.getString(cursor.getColumnIndex("GMTOffset"));
			info.mGMTOffset_raw = cursor.getString(cursor.getColumnIndex("GMTOffset_raw"));
			info.mIsDaylightSaving = cursor.getString(cursor.getColumnIndex("isDaylightSaving"));
			info.mDayNight = cursor.getString(cursor.getColumnIndex("dayNight"));
			info.mCurrentWindDirection = cursor.getString(cursor.getColumnIndex("currentWindDirection"));
			info.mCurrentHumidity = cursor.getString(cursor.getColumnIndex("currentHumidity"));
			info.mCurrentWindSpeed = cursor.getString(cursor.getColumnIndex("currentWindSpeed"));
	        info.mWeatherText = cursor.getString(cursor.getColumnIndex("weatherText"));
	        info.mIconNumberFromCP = cursor.getString(cursor.getColumnIndex("iconNumberFromCP"));
	        info.mIconNumberFromService = cursor.getString(cursor.getColumnIndex("iconNumberFromService"));
	        info.mCurrentTemp = cursor.getString(cursor.getColumnIndex("currentTemp"));
	        info.mCurrentRealTemp = cursor.getString(cursor.getColumnIndex("currentRealTemp"));
	        info.mCurrentMaxTemp = cursor.getString(cursor.getColumnIndex("currentMaxTemp"));
	        info.mCurrentMinTemp = cursor.getString(cursor.getColumnIndex("currentMinTemp"));
	        info.mCurrentWeatherWebLinkURL = cursor.getString(cursor.getColumnIndex("currentWeatherWebLinkURL"));
	        info.mCurrentWebLinkURL = cursor.getString(cursor.getColumnIndex("currentWebLinkURL"));
	        info.mCurrentDayIcon = cursor.getString(cursor.getColumnIndex("currentDayIcon"));
	        info.mCurrentNightIcon = cursor.getString(cursor.getColumnIndex("currentNightIcon"));
	        info.mCurrentDayWeatherText = cursor.getString(cursor.getColumnIndex("currentDayWeatherText"));
	        info.mCurrentNightWeatherText = cursor.getString(cursor.getColumnIndex("currentNightWeatherText"));
	        // getColumnIndex returns -1 when the table has no such column; the marker NotSupport
	        // is stored instead, and makeContentValues checks for it so it never writes a
	        // currentPressure column back.
	        if (-1 == cursor.getColumnIndex("currentPressure")) {
	        	WLog.d(TAG, "not support currentPressure");
	        	info.mCurrentPressure = "NotSupport";	        	
	        } else {
	        	info.mCurrentPressure = cursor.getString(cursor.getColumnIndex("currentPressure"));
	        }
	        
			info.mExtendedWebLinkURL = cursor.getString(cursor.getColumnIndex("extendedWebLinkURL"));
			
			// The shared info still holds the slots of the last call; they are read anew.
			info.Hours.clear();
			info.Days.clear();
			// Both helpers read the same current row without moving the cursor, so hours and days
			// do not depend on each other or on their order.
			makeHourInfos(cursor, info);
			makeDayInfos(cursor, info);
			
			// Returns the shared instance itself, not a copy; a later read refills the same object
			// a caller may still hold.
			wInfo = info;
			cursor.close();
		}		
		return wInfo;
	}
	
	/**
	 * Rebuilds the hourly list from up to 48 numbered column groups, hour1_ to hour48_, stopping
	 * at the first slot whose date is NA in any case; since saveHourInfo pads unused slots with
	 * NA, a row saved with 5 hours yields 5 entries here. Only date, time, icon, raw icon,
	 * temperature and text are read back; the other stored hour columns are not.
	 */
	private void makeHourInfos(Cursor cursor, WeatherInfoForDB wInfo) {
        // A missing or closed cursor leaves the list as it is, which after the caller's clear
        // means empty.
        if (cursor == null || cursor.isClosed()) return;
        
        for (int i = 0; i < 48; i++) 
        {
            String date = cursor.getString(cursor.getColumnIndex("hour" + (i+1) + "_date"));
            if ("NA".equalsIgnoreCase(date)) 
            {
                break;
            }

            // addHour appends a new entry; each following line fills the last element, which is
            // the one just added.
            wInfo.addHour();
            wInfo.Hours.get(wInfo.Hours.size() - 1).mDate = date;
            wInfo.Hours.get(wInfo.Hours.size() - 1).mIcon = cursor.getString(cursor.getColumnIndex("hour" + (i+1) + "_icon")); 
            wInfo.Hours.get(wInfo.Hours.size() - 1).mTime = cursor.getString(cursor.getColumnIndex("hour" + (i+1) + "_time"));
            wInfo.Hours.get(wInfo.Hours.size() - 1).mIconRaw = cursor.getString(cursor.getColumnIndex("hour" + (i+1) + "_iconFromCP"));
            wInfo.Hours.get(wInfo.Hours.size() - 1).mTemp = cursor.getString(cursor.getColumnIndex("hour" + (i+1) + "_temp"));
            wInfo.Hours.get(wInfo.Hours.size() - 1).mWeatherText = cursor.getString(cursor.getColumnIndex("hour" + (i+1) + "_weatherText"));                 
        }
	}
	
	/**
	 * Same scheme as makeHourInfos for the six slots day1_ to day6_: stop at the first NA date,
	 * append one entry per filled slot, and read back only date, icons, temperatures and text.
	 */
	private void makeDayInfos(Cursor cursor, WeatherInfoForDB wInfo) {
		if (cursor == null || cursor.isClosed()) return;
		
		WLog.d(TAG, "makeDayInfos");
        
		for (int i = 0; i < 6; i++) {
            String date = cursor.getString(cursor.getColumnIndex("day" + (i+1) + "_date"));
            if ("NA".equalsIgnoreCase(date)) {
                break;
            }
            // Debug trace only; it leaves the list unchanged.
            WLog.dh(TAG, date + " : " + 
                cursor.getString(cursor.getColumnIndex("day" + (i+1) + "_iconFromCP")) + "(" + 
                cursor.getString(cursor.getColumnIndex("day" + (i+1) + "_iconFromCP")) + ") : (" + 
                cursor.getString(cursor.getColumnIndex("day" + (i+1) + "_weatherText")));   
            
            wInfo.addDay();
            wInfo.Days.get(wInfo.Days.size() - 1).mDate = date;
            wInfo.Days.get(wInfo.Days.size() - 1).mIcon = cursor.getString(cursor.getColumnIndex("day" + (i+1) + "_icon")); 
            wInfo.Days.get(wInfo.Days.size() - 1).mIconRaw = cursor.getString(cursor.getColumnIndex("day" + (i+1) + "_iconFromCP"));
            wInfo.Days.get(wInfo.Days.size() - 1).mMaxTemp = cursor.getString(cursor.getColumnIndex("day" + (i+1) + "_maxTemp"));
            wInfo.Days.get(wInfo.Days.size() - 1).mMinTemp = cursor.getString(cursor.getColumnIndex("day" + (i+1) + "_minTemp"));
            wInfo.Days.get(wInfo.Days.size() - 1).mWeatherText = cursor.getString(cursor.getColumnIndex("day" + (i+1) + "_weatherText"));                 
		}
	}	
	
	
	/**
	 * Queues, without applying, one update per matching row into the caller's list so several
	 * writes can go out as one batch. The target row is chosen by the current-location flag first,
	 * then by cityIndex when restoring, else by flag text plus locationID. Synchronized on the
	 * instance, like saveWeatherInfoIntoProvider.
	 */
	public synchronized void addOperationToList(ArrayList<ContentProviderOperation> opList, 
			WeatherInfoForDB wInfo, 
			boolean isRestoring, 
			Context context) {
		// A null list or info adds nothing and runs no query.
		if (opList == null || wInfo == null) return;
		Cursor cursor;
		// A flag reading true matches whatever rows are flagged true, regardless of locationID.
		if (Boolean.parseBoolean(wInfo.mCurrentLocation)) {
			cursor = mResolver.query(WeatherProvider.WEATHER_PLATFORM_URI, 
					new String[] {"_id"}, 
					" currentLocation = ? ", new String[] {wInfo.mCurrentLocation}, null);
		} else if (isRestoring) {
			// While restoring, the row is found by its stored cityIndex rather than by location.
			cursor = mResolver.query(WeatherProvider.WEATHER_PLATFORM_URI, 
					new String[] {"_id"}, 
					" cityIndex = ? ", new String[] {wInfo.mCityIndex}, null);
		} else {
			// Otherwise the stored flag text must equal the given text exactly and locationID must
			// match too.
			cursor = mResolver.query(WeatherProvider.WEATHER_PLATFORM_URI, 
					new String[] {"_id"}, 
			        " currentLocation = ? AND locationID = ? ",
			        new String[] {wInfo.mCurrentLocation, wInfo.mLocationID}, null);
		}
		// A null cursor or no matching row queues nothing; unlike saveWeatherInfoIntoProvider
		// there is no insert path here.
		if (null == cursor) {
			WLog.d(TAG, "cursor is null");
		} else if (!cursor.moveToFirst()) {
			WLog.d(TAG, "no such data in Database.");
			cursor.close();
		} else {
			// One operation per matching row, each selecting that row by its _id; the values are
			// rebuilt for every row and carry no cityIndex, so each row keeps its position.
			for (; !cursor.isAfterLast(); cursor.moveToNext()) {
				ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(WeatherProvider.WEATHER_PLATFORM_URI);
				opList.add(builder.withSelection("_id = '" + cursor.getString(cursor.getColumnIndex("_id")) + "'", null)
			    .withValues(makeContentValues(wInfo, context)).build());
			}	
			cursor.close();
		}		
		
	}

	//save weatherInfo into provider(Database)
	public synchronized void saveWeatherInfoIntoProvider(WeatherInfoForDB wInfo, Context context) {
		
		// Values are built before cityIndex is computed, so an update never changes a row's
		// cityIndex; only the insert below adds it.
		ContentValues values = makeContentValues(wInfo, context);
		
		// One query over cityIndex, locationID and the flag for all rows serves both helpers
		// below.
		Cursor cursor = mResolver.query(WeatherProvider.WEATHER_PLATFORM_URI,
				new String[] {"cityIndex", "locationID", "currentLocation"}, null, null, null);
		
		// Written onto the caller's object in both branches, so afterwards wInfo.mCityIndex holds
		// what getCityIndex computed even when the update branch leaves the stored index as it
		// was.
		wInfo.mCityIndex = getCityIndex(cursor, Boolean.parseBoolean(wInfo.mCurrentLocation));
		
		// The current-location row is matched by the flag alone; any other city by locationID
		// among rows not flagged current.
		if (isExist(cursor, wInfo.mLocationID, Boolean.parseBoolean(wInfo.mCurrentLocation))) {
			if (Boolean.parseBoolean(wInfo.mCurrentLocation)) {
				mResolver.update(WeatherProvider.WEATHER_PLATFORM_URI, values, 
				        " currentLocation = ?", new String[] {wInfo.mCurrentLocation});
			} else {
				mResolver.update(WeatherProvider.WEATHER_PLATFORM_URI, values, 
						" currentLocation = ? AND locationID = ? ",
						new String[] {wInfo.mCurrentLocation, wInfo.mLocationID});
			}
			
		} else {
			// A new row is appended at the index getCityIndex gave, which for a normal city is the
			// row count.
			values.put("cityIndex", wInfo.mCityIndex);
			mResolver.insert(WeatherProvider.WEATHER_PLATFORM_URI, values);
		}
		// Closed only here, after both helpers have used it.
		cursor.close();	
		
	}
	
	/**
	 * Returns the index as a string: the stored cityIndex of the row already flagged current when
	 * saving the current location, otherwise the row count, placing a new city after all existing
	 * ones. A null cursor or an empty table gives 0. Example: rows with indexes 0, 1 and 2, none
	 * flagged, so saving a new city returns 3.
	 */
	private String getCityIndex (Cursor cursor, boolean isCurrentLocation) {
		String cityIndex = Integer.toString(0);
		if (null == cursor) {
			return cityIndex;
		} else if (cursor.moveToFirst()) {
			//if weatherInfo is for the current location
			if (isCurrentLocation) {
				// Walks at most getCount rows and also stops if moveToNext reports the end; with
				// no flagged row it falls through to the count.
				for (int i = 0; i < cursor.getCount(); i++) {
					if (Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("currentLocation")))) {
						cityIndex = cursor.getString(cursor.getColumnIndex("cityIndex"));
						return cityIndex;
					}
					if(!cursor.moveToNext()) {
						break;
					}
				}
			}	
			//if cursor cannot get index value or if weatherInfo is not current Location
			cityIndex = Integer.toString(cursor.getCount());
		} 
		return cityIndex;
	}
	
	/**
	 * Both getCityIndex and this method start with moveToFirst, so they can share one cursor in
	 * either order.
	 */
	private boolean isExist(Cursor cursor, String locationID, boolean isCurrentLocation) {
		// A null locationID counts as absent even when checking the current-location row, so
		// callers pass a placeholder there.
		if ((null == cursor) || (null == locationID)) {
			return false;
		} 
		if (cursor.moveToFirst()) {
			for (int i = 0; i < cursor.getCount(); i++) {
				// For the current row only the flag matters and locationID is ignored; for other
				// cities locationID is compared ignoring case and rows flagged current are
				// skipped, so a current-location row with the same ID does not count.
				if (isCurrentLocation) {
					if (Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("currentLocation")))) {
						WLog.d(TAG, "isExist(current) : return true");
						return true;
					}
				} else {
					if (locationID.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("locationID"))) 
							&& !Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("currentLocation")))) {
						WLog.d(TAG, "isExist : return true");
						return true;
					}
				}
				// Advances one row per pass; the getCount bound stops the loop at the last row.
				cursor.moveToNext();			
			}
			WLog.d(TAG, "isExist : return false");
		}
		return false;
	}	
	
	/**
	 * Checks for a saved non-current city with this locationID, compared ignoring case, using a
	 * fresh query over all rows.
	 */
	public boolean isExist(String locationID) {
		Cursor cursor = mResolver.query(WeatherProvider.WEATHER_PLATFORM_URI, 
				new String[] {"locationID", "currentLocation"}, null, null, null);
		boolean result = isExist(cursor, locationID, false);
		cursor.close();
		return result;
	}
	
	/**
	 * Reports whether any row is flagged as the current location.
	 */
	public boolean isCurrentLocationExist() {
		Cursor cursor = mResolver.query(WeatherProvider.WEATHER_PLATFORM_URI, 
				new String[] {"locationID", "currentLocation"}, null, null, null);
		// NA only satisfies the non-null check in isExist; on this path the ID is never compared.
		boolean result = isExist(cursor, "NA", true);
		cursor.close();
		return result;
	}
	
	/**
	 * Full means 20 or more rows in total, the current-location row included; a null cursor
	 * reports not full.
	 */
	public boolean isFull() {
		boolean result = false;
		Cursor cursor = mResolver.query(WeatherProvider.WEATHER_PLATFORM_URI, new String[] {"locationID"}, null, null, null);
		if (cursor != null) {
			int cnt = cursor.getCount();
			cursor.close();
			if (cnt >= mMAX_CITY_COUNTER) {
				result = true;
			} 
		}
		return result;
	}
	
	/**
	 * Builds a map from cityIndex string to a light summary of each row. Rows sharing a cityIndex
	 * keep only the last one read, and although the query sorts by cityIndex the HashMap does not
	 * keep that order.
	 */
	public Map<String, SimpleCityInfo> getCityList() {
		SimpleCityInfo info;
		Map<String, SimpleCityInfo> cityInfoList = new HashMap<String, SimpleCityInfo>();
		Cursor cursor = null;
		try {
			cursor = mResolver.query(WeatherProvider.WEATHER_PLATFORM_URI, 
					new String[] {"_id", "cityIndex", "locationID",
							"currentLocation", "cityName", "district", 
							"adminArea", "country"}, 
					null, null, "cityIndex");

			// A null cursor returns the empty map; the finally block still runs.
			if (null == cursor) {
				return cityInfoList;
			}
			if (cursor.moveToFirst()) {
				do {
					info = new SimpleCityInfo();
					info.mRowId = cursor.getString(cursor.getColumnIndex("_id"));
					info.mCurrentLocation = cursor.getString(cursor.getColumnIndex("currentLocation"));
					info.mLocationID = cursor.getString(cursor.getColumnIndex("locationID"));
					info.mCityIndex = cursor.getString(cursor.getColumnIndex("cityIndex"));
					info.mCityName = cursor.getString(cursor.getColumnIndex("cityName"));
					info.mDistrict = cursor.getString(cursor.getColumnIndex("district"));
					info.mAdminArea = cursor.getString(cursor.getColumnIndex("adminArea"));
					info.mCountry = cursor.getString(cursor.getColumnIndex("country"));
					cityInfoList.put(info.mCityIndex, info);
				} while (cursor.moveToNext());
			}
		} catch (IllegalStateException ie) {
			// An IllegalStateException mid-scan is logged and the rows gathered so far are
			// returned.
			WLog.w(TAG, "IllegalStateException : " + ie);
			ie.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return cityInfoList;
	}
	
	/**
	 * Flattens the info into column values for both the insert and update paths; a null info gives
	 * an empty ContentValues. cityIndex and _id are never put here, so callers decide about the
	 * index, and hour and day slots are always written in full, padded with NA.
	 */
	private ContentValues makeContentValues(WeatherInfoForDB wInfo, Context context) {
		ContentValues values = new ContentValues();
		if (wInfo != null) {
			values.put("currentLocation", wInfo.mCurrentLocation);
			
			values.put("isUpdatedByGeoLocation", wInfo.mIsUpdatedByGeoLocation);
			
			values.put("CPName", wInfo.CPName);
			values.put("createdTime", wInfo.mCreatedTime);
			values.put("language", wInfo.mLanguage);
			values.put("unitTemp", wInfo.mUnitTemp);
			values.put("unitSpeed", wInfo.mUnitSpeed);
			
			values.put("locationID", wInfo.mLocationID);
			values.put("cityName", wInfo.mCityName);
			values.put("district", wInfo.mDistrict);
			values.put("adminArea", wInfo.mAdminArea);
			values.put("country", wInfo.mCountry);
			
			values.put("latitude", wInfo.mLatitude);
			values.put("longitude", wInfo.mLongitude);
			values.put("GMTOffset", wInfo.mGMTOffset);
			values.put("GMTOffset_raw", wInfo.mGMTOffset_raw);
			values.put("locale", wInfo.mLocale);
			values.put("isDaylightSaving", wInfo.mIsDaylightSaving);
			
			values.put("dayNight", wInfo.mDayNight);
			
			values.put("weatherText", wInfo.mWeatherText);
			values.put("iconNumberFromCP", wInfo.mIconNumberFromCP);
			values.put("iconNumberFromService", wInfo.mIconNumberFromService);
			values.put("currentTemp", wInfo.mCurrentTemp);
			values.put("currentRealTemp", wInfo.mCurrentRealTemp);
			values.put("currentMaxTemp", wInfo.mCurrentMaxTemp);
			values.put("currentMinTemp", wInfo.mCurrentMinTemp);
			
			values.put("currentWindSpeed", wInfo.mCurrentWindSpeed);
			values.put("currentWindDirection", wInfo.mCurrentWindDirection);
			values.put("currentHumidity", wInfo.mCurrentHumidity);
		    values.put("currentRainFall", wInfo.mCurrentRainFall);
			values.put("currentSnowFall", wInfo.mCurrentSnowFall);
			// Leaves currentPressure out when the read side marked it NotSupport, so a table
			// without that column is not given one.
			if (!wInfo.mCurrentPressure.equals("NotSupport")) {
				values.put("currentPressure", wInfo.mCurrentPressure);
			}
			values.put("sunRise", wInfo.mSunRise);
			values.put("sunSet", wInfo.mSunSet);
			values.put("pm10", wInfo.mPm10);
			values.put("pm2_5", wInfo.mPm2_5);
			values.put("o3", wInfo.mO3);
			values.put("co", wInfo.mCO);
			values.put("so2", wInfo.mSO2);
			values.put("no2", wInfo.mNO2);
			values.put("observationTime", wInfo.mObservationTime);

			values.put("currentDayIcon", wInfo.mCurrentDayIcon);
			values.put("currentNightIcon", wInfo.mCurrentNightIcon);
			values.put("currentDayWeatherText", wInfo.mCurrentDayWeatherText);
			values.put("currentNightWeatherText", wInfo.mCurrentNightWeatherText);
			
			//(CURRENT_)WEATHER_WEB_LINK_URL
			values.put("currentWeatherWebLinkURL", wInfo.mCurrentWeatherWebLinkURL);
			values.put("currentWebLinkURL", wInfo.mCurrentWebLinkURL);
			
			values.put("extendedWebLinkURL", wInfo.mExtendedWebLinkURL);
			
			// The four helpers add to the same values; the day and hour helpers write all 6 and 48
			// slots.
			saveSpecialReport(wInfo, values);
			saveLifeIndices(wInfo, values);
			saveDayInfo(wInfo, values);
	    	saveHourInfo(wInfo, values);
		}
    	return values;
	}
	
	/**
	 * Stores the special report fields under matching columns; makeWeatherInfoFromProvider does
	 * not read these back.
	 */
	private void saveSpecialReport(WeatherInfoForDB wInfo, ContentValues values) {
		values.put("specialReport_count", wInfo.mSpecialReport_count);
		values.put("specialReport_title", wInfo.mSpecialReport_title);
		values.put("specialReport_summary", wInfo.mSpecialReport_summary);
		values.put("specialReport_mobileLink", wInfo.mSpecialReport_mobileLink);
		values.put("specialReport_endTime", wInfo.mSpecialReport_endTime);
	}
	
	/**
	 * Writes each life index with its name and text, plus a link column for the first seven; the
	 * later indices have no link column. None of these are read back by
	 * makeWeatherInfoFromProvider.
	 */
	private void saveLifeIndices(WeatherInfoForDB wInfo, ContentValues values) {
		values.put("currentUV", wInfo.mCurrentUV);
		values.put("currentUVName", wInfo.mCurrentUVName);
		values.put("currentUVText", wInfo.mCurrentUVText);
		values.put("currentUVLink", wInfo.mCurrentUVLink);
		values.put("currentJogging", wInfo.mCurrentJogging);
		values.put("currentJoggingName", wInfo.mCurrentJoggingName);
		values.put("currentJoggingText", wInfo.mCurrentJoggingText);
		values.put("currentJoggingLink", wInfo.mCurrentJoggingLink);
		values.put("currentOutdoorActivity", wInfo.mCurrentOutdoorActivity);
		values.put("currentOutdoorActivityName", wInfo.mCurrentOutdoorActivityName);
		values.put("currentOutdoorActivityText", wInfo.mCurrentOutdoorActivityText);
		values.put("currentOutdoorActivityLink", wInfo.mCurrentOutdoorActivityLink);
		values.put("currentMosquitoActivity", wInfo.mCurrentMosquitoActivity);
		values.put("currentMosquitoActivityName", wInfo.mCurrentMosquitoActivityName);
		values.put("currentMosquitoActivityText", wInfo.mCurrentMosquitoActivityText);
		values.put("currentMosquitoActivityLink", wInfo.mCurrentMosquitoActivityLink);
		values.put("currentStargazing", wInfo.mCurrentStargazing);
		values.put("currentStargazingName", wInfo.mCurrentStargazingName);
		values.put("currentStargazingText", wInfo.mCurrentStargazingText);
		values.put("currentStargazingLink", wInfo.mCurrentStargazingLink);
		values.put("currentDogWalkingComfort", wInfo.mCurrentDogWalkingComfort);
		values.put("currentDogWalkingComfortName", wInfo.mCurrentDogWalkingComfortName);
		values.put("currentDogWalkingComfortText", wInfo.mCurrentDogWalkingComfortText);
		values.put("currentDogWalkingComfortLink", wInfo.mCurrentDogWalkingComfortLink);
		values.put("currentCommonCold", wInfo.mCurrentCommonCold);
		values.put("currentCommonColdName", wInfo.mCurrentCommonColdName);
		values.put("currentCommonColdText", wInfo.mCurrentCommonColdText);
		values.put("currentCommonColdLink", wInfo.mCurrentCommonColdLink);
		values.put("currentFoodPoisoning", wInfo.mFoodPoisoning);
		values.put("currentFoodPoisoningName", wInfo.mFoodPoisoningName);
		values.put("currentFoodPoisoningText", wInfo.mFoodPoisoningText);
		values.put("currentRiskOfFrozenPipeBurst", wInfo.mRiskOfFrozenPipeBurst);
		values.put("currentRiskOfFrozenPipeBurstName", wInfo.mRiskOfFrozenPipeBurstName);
		values.put("currentRiskOfFrozenPipeBurstText", wInfo.mRiskOfFrozenPipeBurstText);
		values.put("currentDiscomfort", wInfo.mDiscomfort);
		values.put("currentDiscomfortName", wInfo.mDiscomfortName);
		values.put("currentDiscomfortText", wInfo.mDiscomfortText);
		values.put("currentPinePollen", wInfo.mPinePollen);
		values.put("currentPinePollenName", wInfo.mPinePollenName);
		values.put("currentPinePollenText", wInfo.mPinePollenText);
		values.put("currentTreePollen", wInfo.mTreePollen);
		values.put("currentTreePollenName", wInfo.mTreePollenName);
		values.put("currentTreePollenText", wInfo.mTreePollenText);
		values.put("currentWeedPollen", wInfo.mWeedPollen);
		values.put("currentWeedPollenName", wInfo.mWeedPollenName);
		values.put("currentWeedPollenText", wInfo.mWeedPollenText);
		
		values.put("kmaLink", wInfo.mKMALink);
		values.put("mobileLink", wInfo.mMobileLink);
	}
	
	/**
	 * Writes all 48 hour slots on every save: slot i+1 takes list entry i when present, otherwise
	 * every column of the slot is set to NA. Example: with 30 entries, slots 1 to 30 hold data and
	 * 31 to 48 become NA, which clears older data and tells makeHourInfos where to stop. Entries
	 * past 48 are not stored.
	 */
	private void saveHourInfo(WeatherInfoForDB wInfo, ContentValues values) {
		for (int i = 0; i < 48; i++) {
			if(i < wInfo.Hours.size()){
				values.put("hour" + (i+1) + "_date", wInfo.Hours.get(i).mDate);//Date
				values.put("hour" + (i+1) + "_time", wInfo.Hours.get(i).mTime);
				values.put("hour" + (i+1) + "_icon", wInfo.Hours.get(i).mIcon);
				values.put("hour" + (i+1) + "_iconFromCP", wInfo.Hours.get(i).mIconRaw);
				values.put("hour" + (i+1) + "_rainProb", wInfo.Hours.get(i).mRainProb);
				values.put("hour" + (i+1) + "_rainfall", wInfo.Hours.get(i).mRainFall);
				values.put("hour" + (i+1) + "_snowfall", wInfo.Hours.get(i).mSnowFall);
				values.put("hour" + (i+1) + "_temp", wInfo.Hours.get(i).mTemp);
				values.put("hour" + (i+1) + "_windDirection", wInfo.Hours.get(i).mWindDirection);
				values.put("hour" + (i+1) + "_windSpeed", wInfo.Hours.get(i).mWindSpeed);
				values.put("hour" + (i+1) + "_humidity", wInfo.Hours.get(i).mHumidity);
				
				values.put("hour" + (i+1) + "_weatherText", wInfo.Hours.get(i).mWeatherText);
				values.put("hour" + (i+1) + "_observationtime", wInfo.Hours.get(i).mObservationTime);
			} else {
				values.put("hour" + (i+1) + "_date", "NA");//Date
				values.put("hour" + (i+1) + "_time", "NA");
				values.put("hour" + (i+1) + "_icon", "NA");
				values.put("hour" + (i+1) + "_iconFromCP", "NA");
				values.put("hour" + (i+1) + "_rainProb", "NA");
				values.put("hour" + (i+1) + "_rainfall", "NA");
				values.put("hour" + (i+1) + "_snowfall", "NA");
				values.put("hour" + (i+1) + "_temp", "NA");
				values.put("hour" + (i+1) + "_windDirection", "NA");
				values.put("hour" + (i+1) + "_windSpeed", "NA");
				values.put("hour" + (i+1) + "_humidity", "NA");
				values.put("hour" + (i+1) + "_weatherText", "NA");
				values.put("hour" + (i+1) + "_observationtime", "NA");
			}
		}
	}
	
	/**
	 * Same padding scheme for the six day slots; a list of 4 days fills day1 to day4 and marks
	 * day5 and day6 NA, and days beyond six are not stored.
	 */
	private void saveDayInfo(WeatherInfoForDB wInfo, ContentValues values) {
		for (int i = 0; i < 6; i++) {
			if(i < wInfo.Days.size()){
				values.put("day" + (i+1) + "_date", wInfo.Days.get(i).mDate);//Date
				values.put("day" + (i+1) + "_weatherText", wInfo.Days.get(i).mWeatherText);
				values.put("day" + (i+1) + "_icon", wInfo.Days.get(i).mIcon);
				// The debug traces mixed in with the puts do not change the values.
				WLog.dh(TAG, wInfo.Days.get(i).mDate + " / " + wInfo.Days.get(i).mWeatherText);
				values.put("day" + (i+1) + "_nightIcon", wInfo.Days.get(i).mNightIcon);
				values.put("day" + (i+1) + "_iconFromCP", wInfo.Days.get(i).mIconRaw);
				values.put("day" + (i+1) + "_nightWeatherText", wInfo.Days.get(i).mNightWeatherText);
				WLog.dh(TAG, wInfo.Days.get(i).mNightIcon + " / " + wInfo.Days.get(i).mNightWeatherText);
				values.put("day" + (i+1) + "_maxTemp", wInfo.Days.get(i).mMaxTemp);
				values.put("day" + (i+1) + "_minTemp", wInfo.Days.get(i).mMinTemp);
				values.put("day" + (i+1) + "_sunRise", wInfo.Days.get(i).mSunRise);
				WLog.dh(TAG, wInfo.Days.get(i).mMaxTemp + " / " + wInfo.Days.get(i).mMinTemp);
				values.put("day" + (i+1) + "_sunSet", wInfo.Days.get(i).mSunSet);
				values.put("day" + (i+1) + "_url", wInfo.Days.get(i).mUrl);
				values.put("day" + (i+1) + "_dayRainProb", wInfo.Days.get(i).mDayRainProb);
				values.put("day" + (i+1) + "_dayRainFall", wInfo.Days.get(i).mDayRainFall);
				values.put("day" + (i+1) + "_nightRainProb", wInfo.Days.get(i).mNightRainProb);
				values.put("day" + (i+1) + "_nightRainFall", wInfo.Days.get(i).mNightRainFall);
			} else {
				values.put("day" + (i+1) + "_date", "NA");//Date
				values.put("day" + (i+1) + "_weatherText", "NA");
				values.put("day" + (i+1) + "_icon", "NA");	
				WLog.d(TAG, "NA!");
				values.put("day" + (i+1) + "_nightIcon", "NA");
				values.put("day" + (i+1) + "_iconFromCP", "NA");
				values.put("day" + (i+1) + "_nightWeatherText", "NA");
				WLog.d(TAG, "NA!");
				values.put("day" + (i+1) + "_maxTemp", "NA");
				values.put("day" + (i+1) + "_minTemp", "NA");
				values.put("day" + (i+1) + "_url", "NA");
				WLog.d(TAG, "NA!");
				values.put("day" + (i+1) + "_sunRise", "NA");
				values.put("day" + (i+1) + "_sunSet", "NA");
				values.put("day" + (i+1) + "_dayRainProb", "NA");
				values.put("day" + (i+1) + "_dayRainFall", "NA");
				values.put("day" + (i+1) + "_nightRainProb", "NA");
				values.put("day" + (i+1) + "_nightRainFall", "NA");
			}			
		}
	}
	
	
	/**
	 * With a null selection the update reaches every row of the table, so each column in value
	 * ends up with the same content for all cities; a null argument is logged and nothing is
	 * written.
	 */
	public void updateWeatherInfoIntoProvider(ContentValues value){
		if (value == null)
	    {
	        WLog.d(TAG, "[updateWeatherInfoIntoProvider]ContentValues is null");
	    } else {            
	        mResolver.update(WeatherProvider.WEATHER_PLATFORM_URI, value, null, null);
	    }
	}
}
