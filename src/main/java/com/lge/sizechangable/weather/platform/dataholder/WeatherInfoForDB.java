/*
 * Extends the exported weather record with lists of daily and hourly forecast entries, whose
 * fields are strings defaulting to "NA", and adds validation and debug logging. Entries are
 * appended blank with addDay or addHour and then filled through their public fields. isValid
 * checks the top-level fields and then every hour and day entry. On failure it logs the record
 * through dump, and the hour or day check also dumps the first bad entry. Day and Hour are inner
 * classes, so their dump methods log under the outer mTAG.
 */
package com.lge.sizechangable.weather.platform.dataholder;

import com.lge.sizechangable.weather.export.WeatherInfo;
import com.lge.sizechangable.weather.platform.util.WLog;

import java.util.ArrayList;

public class WeatherInfoForDB extends WeatherInfo {

    // for debugging
    private final String mTAG = "InfoForDB";
    
    /**
     * The constructors only forward to WeatherInfo; Days and Hours start as empty lists in every
     * case.
     */
    public WeatherInfoForDB() {
        super();
    }

    public WeatherInfoForDB(String createdTime, String lang) {
        super(createdTime, lang);
    }

    public WeatherInfoForDB(String locationID, String createdTime, String lang) {
        super(locationID, createdTime, lang);
    }

    ///////////////
    // variables //
    ///////////////

    
    public ArrayList<Day> Days = new ArrayList<Day>();
    /**
     * One daily forecast entry. As a non-static inner class it needs an outer instance to be
     * created, which addDay supplies.
     */
    public class Day {
        public String mDate = "NA";
        public String mIcon = "NA";
        public String mIconRaw = "NA"; // cp's icon number
        public String mWeatherText = "NA";
        public String mNightIcon = "NA";
        public String mNightIconRaw = "NA";
        public String mNightWeatherText = "NA";
        public String mMaxTemp = "NA";
        public String mMinTemp = "NA";
        public String mSunRise = "NA";
        public String mSunSet = "NA";
        public String mUrl = "NA";
        public String mDayRainProb = "NA";
        public String mDayRainFall = "NA";
        public String mNightRainProb = "NA";
        public String mNightRainFall = "NA";

        /**
         * Each line is prefixed with mDate so dumps of several days can be told apart; sunrise and
         * sunset are not logged.
         */
        public void dump() {

            WLog.dh(mTAG, "======================== DUMP DAY INFO ========================");
            WLog.dh(mTAG, mDate + "_icon : " + mIcon);
            WLog.dh(mTAG, mDate + "_iconCP : " + mIconRaw);
            WLog.dh(mTAG, mDate + "_weatherText : " + mWeatherText);
            WLog.dh(mTAG, mDate + "_nightIcon : " + mNightIcon);
            WLog.dh(mTAG, mDate + "_nightIconCP : " + mNightIconRaw);
            WLog.dh(mTAG, mDate + "_nightWeatherText : " + mNightWeatherText);
            WLog.dh(mTAG, mDate + "_maxTemp : " + mMaxTemp);
            WLog.dh(mTAG, mDate + "_minTemp : " + mMinTemp);
            WLog.dh(mTAG, mDate + "_url : " + mUrl);
            WLog.dh(mTAG, mDate + "_dayRainProb" + mDayRainProb);
            WLog.dh(mTAG, mDate + "_dayRainFall" + mDayRainFall);
            WLog.dh(mTAG, mDate + "_nightRainProb" + mNightRainProb);
            WLog.dh(mTAG, mDate + "_nightRainFall" + mNightRainFall);
        }
    }
    /**
     * Hourly entries, appended through addHour; an empty list counts as valid in isValidHourData.
     */
    public ArrayList<Hour> Hours = new ArrayList<Hour>();
    /**
     * One hourly forecast entry, created through addHour on an outer instance.
     */
    public class Hour {
        public String mDate = "NA";
        public String mTime = "NA";
        public String mIcon = "NA";
        public String mIconRaw = "NA"; // cp's icon number
        public String mRainProb = "NA";
        public String mRainFall = "NA";
        public String mSnowFall = "NA";
        public String mTemp = "NA";
        public String mWindDirection = "NA";
        public String mWindSpeed = "NA";
        public String mHumidity = "NA";
        public String mWeatherText = "NA";
        public String mObservationTime = "NA";

        /**
         * Lines are prefixed with mTime rather than the date, and the date is logged as its own
         * line.
         */
        public void dump() {

            WLog.dh(mTAG,
                    "======================== DUMP HOUR INFO ========================");
            WLog.dh(mTAG, mTime + "_date : " + mDate);
            WLog.dh(mTAG, mTime + "_icon : " + mIcon);
            WLog.dh(mTAG, mTime + "_iconCP : " + mIconRaw);
            WLog.dh(mTAG, mTime + "_rainProb : " + mRainProb);
            WLog.dh(mTAG, mTime + "_rainFall : " + mRainFall);
            WLog.dh(mTAG, mTime + "_snowFall : " + mSnowFall);
            WLog.dh(mTAG, mTime + "_Temp : " + mTemp);
            WLog.dh(mTAG, mTime + "_windDirection : " + mWindDirection);
            WLog.dh(mTAG, mTime + "_windSpeed : " + mWindSpeed);
            WLog.dh(mTAG, mTime + "_humidity : " + mHumidity);
            WLog.dh(mTAG, mTime + "_weatherText : " + mWeatherText);
            WLog.dh(mTAG, mTime + "_observe : " + mObservationTime);
        }
    }

    ///////////////////
    // class methods //
    ///////////////////

    public boolean isValid() {
        // Each top-level field must be non-null and not "NA" in any letter case. The hour and day
        // checks come last in the || chain, so they do not run, and dump nothing, when an earlier
        // field already fails.
        boolean valid = true;
        if (mCityName == null || mCityName.equalsIgnoreCase("NA")
                || mCountry == null || mCountry.equalsIgnoreCase("NA")
                || mUnitTemp == null || mUnitTemp.equalsIgnoreCase("NA") ||
                mUnitSpeed == null || mUnitSpeed.equalsIgnoreCase("NA")
                || mGMTOffset_raw == null || mGMTOffset_raw.equalsIgnoreCase("NA")
                || (false == isValidHourData()) || (false == isValidDayData())) {
            WLog.w(mTAG, "INVALID WEATHER INFO !!");
            // Only the top-level fields are logged here; a failing hour or day entry was already
            // dumped by its own check.
            dump();
            valid = false;
        }
        return valid;
    }

    private boolean isValidHourData() {
        boolean valid = true;

        // The loop stops at the first entry missing its date, time, icon, raw icon or temperature.
        // Rain, snow, wind, humidity, text and observation time may stay "NA".
        for (int i = 0; i < Hours.size(); i++) {
            if (Hours.get(i).mDate == null || Hours.get(i).mDate.equalsIgnoreCase("NA") ||
                    Hours.get(i).mTime == null || Hours.get(i).mTime.equalsIgnoreCase("NA") ||
                    Hours.get(i).mIcon == null || Hours.get(i).mIcon.equalsIgnoreCase("NA") ||
                    Hours.get(i).mIconRaw == null || Hours.get(i).mIconRaw.equalsIgnoreCase("NA") ||
                    Hours.get(i).mTemp == null || Hours.get(i).mTemp.equalsIgnoreCase("NA")) {
                WLog.w(mTAG, "INVALID WEATHER INFO : HOURS !!");
                Hours.get(i).dump();
                valid = false;
                break;
            }
        }
        return valid;
    }

    private boolean isValidDayData() {
        boolean valid = true;

        // Date, icon, raw icon, minimum and maximum temperature are required. Night, sun, URL and
        // rain fields may stay "NA", and only the first failing day is dumped.
        for (int i = 0; i < Days.size(); i++) {
            if (Days.get(i).mDate == null || Days.get(i).mDate.equalsIgnoreCase("NA") ||
                    Days.get(i).mIcon == null || Days.get(i).mIcon.equalsIgnoreCase("NA") ||
                    Days.get(i).mIconRaw == null || Days.get(i).mIconRaw.equalsIgnoreCase("NA") ||
                    Days.get(i).mMinTemp == null || Days.get(i).mMinTemp.equalsIgnoreCase("NA") ||
                    Days.get(i).mMaxTemp == null || Days.get(i).mMaxTemp.equalsIgnoreCase("NA")) {
                WLog.w(mTAG, "INVALID WEATHER INFO : DAYS !!");
                Days.get(i).dump();
                valid = false;
                break;
            }
        }
        return valid;
    }

    /**
     * Only the top-level fields are logged here; the Days and Hours entries are logged only by
     * their own dump methods.
     */
    public void dump() {
        WLog.dh(mTAG,
                "####################### DUMP WEATHER INFO ##########################");
        WLog.dh(mTAG, "UpdatedTime : " + mCreatedTime);
        WLog.dh(mTAG, "ContentProvider : " + CPName);
        WLog.dh(mTAG, "City Name : " + mCityName);
        WLog.dh(mTAG, "Country : " + mCountry);
        WLog.dh(mTAG, "Admin Area : " + mAdminArea);
        WLog.dh(mTAG, "District : " + mDistrict);
        WLog.dh(mTAG, "UnitTemp : " + mUnitTemp);
        WLog.dh(mTAG, "UnitSpeed : " + mUnitSpeed);
        WLog.dh(mTAG, "Latitude : " + mLatitude);
        WLog.dh(mTAG, "Longitude : " + mLongitude);
        WLog.dh(mTAG, "GMTOffset : " + mGMTOffset);
        WLog.dh(mTAG, "GMTOffset(Raw) : " + mGMTOffset_raw);
        WLog.dh(mTAG, "Icon (CP) : " + mIconNumberFromCP);
        WLog.dh(mTAG, "Icon (LG) : " + mIconNumberFromService);
        WLog.dh(mTAG, "Temperature : " + mCurrentTemp);
        WLog.dh(mTAG, "Text Desc. : " + mWeatherText);
    }

    /**
     * Appends a Day with every field "NA", so the entry to fill is the last element of Days. If
     * Days has been set to null, the call does nothing.
     */
    public void addDay() {
        if (Days != null) {
            Days.add(new Day());
        }
    }

    /**
     * Same as addDay for Hours: the new blank entry ends up last.
     */
    public void addHour() {
        if (Hours != null) {
            Hours.add(new Hour());
        }
    }

}
