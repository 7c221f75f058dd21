package com.lge.sizechangable.weather.platform.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.lge.sizechangable.weather.export.WeatherProvider;

import java.util.ArrayList;

/*
 * This class is a wrapper class for setting values.
 * Contains methods about set/get value or etc.
 * 
 */

public class SettingUtils {

	private static final String TAG = "Settings";

	public static final String PREFERENCE_NAME = "com.lge.sizechangable.weather.platform_preferences";
	public static final String REFRESH_PERIOD_KEY = "UpdateInterval";
	public static final String CITY_COUNT_KEY = "cityCount";
	public static final String CITY_LIST_KEY = "CityList";

	public static final String TEMP_UNIT_KEY = "TempUnit";
	public static final String WIND_UNIT_KEY = "WindUnit";
        public static final int CITY_COUNT_DEFAULT = 0;

	public static final int DEFAULT_UPDATE_INTERVAL_MANUAL = 0;
	public static final int DEFAULT_UPDATE_INTERVAL = 3;
	private static final String USER_CHOICE = "user_choice_for_location_agreement";
	public static final int DEFAULT_USER_CHOICE = 0;

	public static final int TEMP_UNIT_VALUE_C = 0;
	public static final int TEMP_UNIT_VALUE_F = 1;

	public static final int WIND_UNIT_VALUE_MPS = 0;
	public static final int WIND_UNIT_VALUE_MPH = 1;

	/**
	 * interact with AutoUpdate only! 
	 * 
	 * @param context
	 * @return true : isAutoUpdate false : ManualUpdate
	 */
	public static boolean getAutoUpdateState(Context context) {
		// Any interval other than 0 counts as auto update, including the -1 returned for a null
		// context.
		return (getUpdateInterval(context) != DEFAULT_UPDATE_INTERVAL_MANUAL);
	}

	/**
	 * interact with Preference
	 * 
	 * @param context
	 * @return updateInterval
	 */
	public static int getUpdateInterval(Context context) {
		if (context == null) {
			return -1;
		} else {
			// Default is 3, or 0 when Utils.isManualUpdateOperator says so; it applies only while
			// nothing is stored under UpdateInterval.
			int updateInterval = DEFAULT_UPDATE_INTERVAL;

			if (Utils.isManualUpdateOperator(context)) {
				updateInterval = DEFAULT_UPDATE_INTERVAL_MANUAL;
			}

			SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

			// The interval is stored as a string and parsed here, so a stored non-numeric value
			// throws NumberFormatException to the caller.
			return Integer.parseInt(pref.getString(REFRESH_PERIOD_KEY, Integer.toString(updateInterval)));
		}
	}

	/**
	 * 
	 * @param context
	 * @param choice
	 *            : choice made by user
	 */
	public static void setUserChoice(Context context, int choice) {
		// Stored as an int, unlike the interval and unit keys, which are strings; commit writes
		// synchronously and any exception is only printed.
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		try {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putInt(USER_CHOICE, choice);
			prefsEditor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param context
	 * @return user choice
	 */
	public static int getUserChoice(Context context) {
		int choice = DEFAULT_USER_CHOICE;
		if (context == null) {
			return -1;
		} else {
			SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
			return prefs.getInt(USER_CHOICE, choice);
		}
	}

	/**
	 * interacts with Preference
	 * 
	 * @param context
	 * @return TEMPERATURE UNIT
	 */
	public static int getTempUnit(Context context) {
		if (context == null) {
			/* return error */
			return -1;
		} else {
			/* initialize default unit */
			int unit = TEMP_UNIT_VALUE_C;
			// Fahrenheit is the default only when the target country is "US" in any case; a stored
			// value always wins.
			if ("US".equalsIgnoreCase(Utils.getTarget_country()))
				unit = TEMP_UNIT_VALUE_F;

			SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

			// Stored as a string; e.g. "1" parses to TEMP_UNIT_VALUE_F, while a non-numeric value
			// throws NumberFormatException.
			return Integer.parseInt(pref.getString(TEMP_UNIT_KEY, Integer.toString(unit)));
		}
	}

	/**
	 * interacts with Preference
	 * 
	 * @param context
	 * @return WIND UNIT
	 */
	public static int getWindUnit(Context context) {
		if (context == null) {
			/* return error */
			return -1;
		} else {
			/* initialize default unit */
			int unit = WIND_UNIT_VALUE_MPS;
			// Same rule as temperature: mi/h is the default only for a "US" target.
			if ("US".equalsIgnoreCase(Utils.getTarget_country()))
				unit = WIND_UNIT_VALUE_MPH;

			SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

			return Integer.parseInt(pref.getString(WIND_UNIT_KEY, Integer.toString(unit)));
		}
	}

	/**
	 * This class provide interface of check unit weather db & setting value. If
	 * they are not same, change unit of weather db.
	 * 
	 * If you want to change unit, you have to call 'changeUnit' method.
	 */
	public static class ChangeUnit {
		/**
		 * Stays null when the constructor gets no context; changeUnit then only logs and writes
		 * nothing.
		 */
		private ContentResolver mResolver = null;

		public static final int CHANGE_UNIT_TEMP = 0;
		public static final int CHANGE_UNIT_WIND = 1;

		public ChangeUnit(Context context) {
			if (context != null) {
				mResolver = context.getContentResolver();
			}
		}

		/**
		 * Change unit of temperature or wind speed. unit filed should be
		 * CHANGE_UNIT_TEMP or CHANGE_UNIT_WIND.
		 * 
		 * what field should contain constant of unit like 0 or 1.
		 * 
		 * @param unit
		 *            Type of unit will be chenged
		 * @param what
		 *            Will be changed to what
		 */
		public void changeUnit(int unit, int what) {
			// Rewrites every row of WEATHER_PLATFORM_URI to the unit 'what' in one batch. A null
			// op list means a row already holds that unit or a required value could not be
			// converted, and then nothing is written.
			if (mResolver == null) {
				WLog.w(TAG, "changeTempUnit : resolver is null.");
				// shall be returned
			} else {
				Cursor cursor = mResolver.query(WeatherProvider.WEATHER_PLATFORM_URI, null, null, null, null);

				if (cursor == null) {
					WLog.w(TAG, "changeTempUnit : cursor is null.");
				} else if (cursor.getCount() == 0) {
					// The empty cursor is closed here because the finally block below is only
					// reached from the non-empty branch.
					cursor.close();
					WLog.w(TAG, "changeTempUnit : cursor has no rows.");
				} else {
					ArrayList<ContentProviderOperation> opList = null;
					try {
						switch (unit) {
						case CHANGE_UNIT_TEMP:
							opList = changeTempUnit(cursor, what);
							break;
						case CHANGE_UNIT_WIND:
							opList = changeWindUnit(cursor, what);
							break;
						default:
							WLog.w(TAG, "Unavailable unit : " + unit);
							return;
						}

						if (opList != null) {
							// applyBatch routes operations by authority, so this string has to be
							// the authority of WEATHER_PLATFORM_URI.
							mResolver.applyBatch("com.lge.sizechangable.weather.platform.provider", opList);
						}
					} catch (NumberFormatException nfe) {
						// Thrown while the list is being built, so the batch is dropped before
						// anything is applied.
						WLog.w(TAG, "changeTempUnit : NumberFormatException! what = " + what + 
								", DB = " + cursor.getString(cursor.getColumnIndex("unitTemp")));
						nfe.printStackTrace();
					} catch (OperationApplicationException oae) {
						oae.printStackTrace();
					} catch (RemoteException re) {
						re.printStackTrace();
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				}
			}
		}

		/**
		 * 
		 * @param cursor
		 *            DB of current cursor
		 * @param what
		 *            Will be changed to what
		 * @return List of ContentProviderOperations for doing changeTempUnit
		 */
		private ArrayList<ContentProviderOperation> changeTempUnit(Cursor cursor, int what) {
			if (cursor != null) {
				ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();

				// traverse cursor
				while (cursor.moveToNext()) {

					// check the match of unit theme and unit
					if (what == matchTempSymbol(cursor.getString(cursor.getColumnIndex("unitTemp")))) {
						WLog.w(TAG, "changeTempUnit : Temp unit is alread '" + what + "'. No need to be changed at row "
								+ cursor.getString(cursor.getColumnIndex("_id")));
						return null;
					}

					ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(WeatherProvider.WEATHER_PLATFORM_URI, "/#" + cursor.getString(cursor.getColumnIndex("_id"))));

					ContentValues values = new ContentValues();

					// Current Temp
					if (!convertTempWithCursor(cursor, values, what, "currentTemp")
							|| !convertTempWithCursor(cursor, values, what, "currentRealTemp")
							|| !convertTempWithCursor(cursor, values, what, "currentMaxTemp")
							|| !convertTempWithCursor(cursor, values, what, "currentMinTemp")) {
						WLog.w(TAG, "Unavailable settings! " + what);
						return null;
					}
					// The new symbol is written with the converted values, so a repeated call sees
					// the target unit and stops at the match check.
					values.put("unitTemp", writeTempSymbolUnit(what));

					// Hourly Temp
					changeHourlyTempUnit(values, cursor, what);

					// Daily Temp
					changeDailyTempUnit(values, cursor, what);

					opList.add(builder.withSelection("_id = '" + 
				                   cursor.getString(cursor.getColumnIndex("_id")) + "'", null).withValues(values).build());
				}

				return opList;

			} else {
				return null;
			}
		}

		/**
		 * 
		 * @param values
		 *            ContentValues for change unit
		 * @param cursor
		 *            DB of current cursor
		 * @param what
		 *            Will be changed to what
		 */
		private void changeHourlyTempUnit(ContentValues values, Cursor cursor, int what) {
			if (cursor == null || values == null) {
				WLog.w(TAG, "changeHourlyTempUnit : cursor or values are null.");
			} else {
				// Hours 1 to 48 inclusive; an unconvertible column keeps its stored value and the
				// later hours are still converted.
				for (int i = 1; i <= 48; i++) {
					if (!convertTempWithCursor(cursor, values, what, "hour" + i + "_temp")) {
						WLog.w(TAG, "Unavailable settings! changeHourlyTempUnit : " + what + ", i = " + i);
						continue;
					}
				}
			}
		}

		/**
		 * 
		 * @param values
		 *            ContentValues for change unit
		 * @param cursor
		 *            DB of current cursor
		 * @param what
		 *            Will be changed to what
		 */
		private void changeDailyTempUnit(ContentValues values, Cursor cursor, int what) {
			if (cursor == null || values == null) {
				WLog.w(TAG, "changeDailyTempUnit : cursor or values are null.");
			} else {
				// Both columns of every day are tried (| does not short-circuit); an unconvertible
				// one keeps its stored value and the later days are still converted.
				for (int i = 1; i < 7; i++) {
					if (!convertTempWithCursor(cursor, values, what, "day" + i + "_maxTemp")
							| !convertTempWithCursor(cursor, values, what, "day" + i + "_minTemp")) {
						WLog.w(TAG, "Unavailable settings! changeDailyTempUnit : " + what + ", i = " + i);
						continue;
					}
				}
			}
		}

		/**
		 * 
		 * @param cursor
		 *            DB of current cursor
		 * @param what
		 *            Will be changed to what
		 * @return List of ContentProviderOperations for doing changeWindUnit
		 */
		private ArrayList<ContentProviderOperation> changeWindUnit(Cursor cursor, int what) {
			// Same abort rule as the temperature path: a row already in the target unit or an
			// unconvertible current speed yields null for the whole table.
			boolean hasToReturn = false;
			ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();

			// traverse cursor
			while (cursor.moveToNext()) {

				// check the match of unit theme and unit
				if (what == matchWindSymbol(cursor.getString(cursor.getColumnIndex("unitSpeed")))) {
					WLog.w(TAG, "changeWindUnit : Wind unit is alread '" + what + "'. No need to be changed.");
					opList = null;
					hasToReturn = true;
					break;
				}

				ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(WeatherProvider.WEATHER_PLATFORM_URI, "/#" + cursor.getString(cursor.getColumnIndex("_id"))));

				ContentValues values = new ContentValues();

				// Current Wind Speed
				if (!convertWindWithCursor(cursor, values, what, "currentWindSpeed")) {
					WLog.w(TAG, "Unavailable settings! what = " + what);
					opList = null;
					hasToReturn = true;
					break;
				}
				values.put("unitSpeed", writeWindSymbolUnit(what));

				// Hourly Wind Speed
				changeHourlyWindUnit(values, cursor, what);

				opList.add(builder.withSelection("_id = '" + 
			                   cursor.getString(cursor.getColumnIndex("_id")) + "'", null).withValues(values).build());
			}

			if (hasToReturn) {
				return null;
			} else {
				return opList;
			}
		}

		/**
		 * 
		 * @param values
		 *            ContentValues for change unit
		 * @param cursor
		 *            DB of current cursor
		 * @param what
		 *            Will be changed to what
		 */
		private void changeHourlyWindUnit(ContentValues values, Cursor cursor, int what) {
			if (cursor == null || values == null) {
				WLog.w(TAG, "changeHourlyWindUnit : cursor or values are null.");
			} else {
				for (int i = 1; i <= 48; i++) {
					if (!convertWindWithCursor(cursor, values, what, "hour" + i + "_windSpeed")) {
						WLog.w(TAG, "Unavailable settings! changeHourlyWindUnit : " + what + ", i = " + i);
						continue;
					}
				}
			}
		}

		/**
		 * check the match of current Temperature unit and orgin unit
		 * 
		 */
		private int matchTempSymbol(String unitTempString) {
			// Anything other than "F" in any case, including null, is read as Celsius.
			if ("F".equalsIgnoreCase(unitTempString))
				return TEMP_UNIT_VALUE_F;

			return TEMP_UNIT_VALUE_C;
		}

		/**
		 * check the match of current Speed unit and orgin unit
		 * 
		 */
		private int matchWindSymbol(String unitWindString) {
			// Anything other than "mi/h" in any case, including null, is read as m/s.
			if ("mi/h".equalsIgnoreCase(unitWindString))
				return WIND_UNIT_VALUE_MPH;

			return WIND_UNIT_VALUE_MPS;
		}

		/**
		 * write to DB using given properties
		 * 
		 * @param nTempKey
		 */
		private String writeTempSymbolUnit(int nTempKey) {
			if (nTempKey == TEMP_UNIT_VALUE_F) {
				return "F";
			} else {
				return "C";
			}
		}

		/**
		 * write to DB using given properties
		 * 
		 * @param nWindKey
		 */
		private String writeWindSymbolUnit(int nWindKey) {
			if (nWindKey == WIND_UNIT_VALUE_MPH) {
				return "mi/h";
			} else {
				return "m/s";
			}
		}

		/**
		 * 
		 * @param cursor
		 *            DB of current cursor
		 * @param values
		 *            ContentValues for change unit
		 * @param what
		 *            Will be changed to what
		 * @param column
		 *            Name of the DB column
		 * @return true if make changes
		 */
		private boolean convertTempWithCursor(Cursor cursor, ContentValues values, int what, String column) {
			String originalValue = cursor.getString(cursor.getColumnIndex(column));

			boolean hasChanged = false;
			if (isValidToken(originalValue)) {
				switch (what) {
				case TEMP_UNIT_VALUE_C:
					// The source unit is taken to be the opposite of 'what', which the match check
					// in changeTempUnit ensures for each row.
					values.put(column, Utils.convertFromFahrenheitToCelsius(originalValue));
					hasChanged = true;
					break;
				case TEMP_UNIT_VALUE_F:
					values.put(column, Utils.convertFromCelsiusToFahrenheit(originalValue));
					hasChanged = true;
					break;
				default:
					// not reach here
					break;
				}
			}
			return hasChanged;
		}

		/**
		 * 
		 * @param cursor
		 *            DB of current cursor
		 * @param values
		 *            ContentValues for change unit
		 * @param what
		 *            Will be changed to what
		 * @param column
		 *            Name of the DB column
		 * @return true if make changes
		 */
		private boolean convertWindWithCursor(Cursor cursor, ContentValues values, int what, String column) {
			String originalValue = cursor.getString(cursor.getColumnIndex(column));

			boolean hasChanged = false;
			if (isValidToken(originalValue)) {
				switch (what) {
				case WIND_UNIT_VALUE_MPS:
					values.put(column, Utils.convertFromMilesPerHourToMeterPerSec(originalValue));
					hasChanged = true;
					break;

				case WIND_UNIT_VALUE_MPH:
					// Miles per hour is reached through km/h: the m/s value goes through the km/h
					// helper first.
					values.put(column, Utils.converFromKMeterPerHourToMilePerHour(Utils.converFromMeterPerSecToKMeterPerHour(originalValue)));
					hasChanged = true;
					break;
				default:
					// not reach here
					break;
				}
			}

			return hasChanged;
		}

		/**
		 * 
		 * @param origin
		 *            Input value
		 * @return true if val is valid
		 */
		private boolean isValidToken(String origin) {
			// equalsIgnoreCase is false for null, so the null test after it still decides null
			// input.
			return !"NA".equalsIgnoreCase(origin) && origin != null;
		}
	}
}
