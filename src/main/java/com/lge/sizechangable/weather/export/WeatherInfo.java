/*
 * Carries one location's weather record between processes as a Parcelable whose values, including
 * numbers, are all held as strings. Fields start as "NA", "false" or null so that an unset value
 * is recognizable. writeToParcel writes 85 strings in a fixed order, and readParcel, run by the
 * Parcel constructor that CREATOR calls, reads them back in that same order. Fields not in that
 * sequence, such as mCityIndex, mCurrentLocation, the pollutant values, sunrise, sunset and
 * mCurrentRainFall, are not transferred, so a rebuilt copy holds their defaults.
 */
package com.lge.sizechangable.weather.export;

import android.os.Parcel;
import android.os.Parcelable;

public class WeatherInfo implements Parcelable {
    /**
     * Unlike the other fields it defaults to null rather than "NA"; it is the first string in the
     * parcel, and Parcel.writeString accepts null, so a receiver can read null back here.
     */
    public String CPName = null;

    /**
     * Parcelable requires this public static CREATOR to rebuild instances; createFromParcel fills
     * every transferred field from the parcel, and newArray returns an array of null slots.
     */
    public static final Parcelable.Creator<WeatherInfo> CREATOR = new Parcelable.Creator<WeatherInfo>() {
        public WeatherInfo[] newArray(int size) {
            return new WeatherInfo[size];
        }

        public WeatherInfo createFromParcel(Parcel source) {
            return new WeatherInfo(source);
        }
    };

     /****************
     * MAIN INFO
     *****************/
    public String mCreatedTime = "NA";
    public String mCityIndex = "NA";
    public String mLanguage = "NA";
    /**
     * A string flag rather than a boolean; only the two-argument constructor sets it to "true",
     * and it is not written to the parcel, so a rebuilt copy always reads "false".
     */
    public String mCurrentLocation = "false";
    public String mIsUpdatedByGeoLocation = "false";
    public String mUnitTemp = "NA";
    public String mUnitSpeed = "NA";

    /****************
     * LOCATION
     *****************/
    public String mLocationID = "NA";
    public String mCityName = "NA";
    public String mDistrict = "NA";
    public String mAdminArea = "NA";
    public String mCountry = "NA";
    public String mCountryCode = "NA";
    public String mRegionCode = "NA";
    public String mLocale = "NA";
    public String mLatitude = "NA";
    public String mLongitude = "NA";
    public String mGMTOffset = "NA";
    public String mGMTOffset_raw = "NA";
    public String mIsDaylightSaving = "NA";
    public String mDayNight = "NA";

    /****************
     * CURRENT WEATHER
     *****************/
    public String mWeatherText = "NA";
    public String mIconNumberFromCP = "NA";
    public String mIconNumberFromService = "NA";

    public String mPm10 = "NA";
    public String mPm2_5 = "NA";
    public String mO3 = "NA";
    public String mCO = "NA";
    public String mSO2 = "NA";
    public String mNO2 = "NA";

    public String mCurrentTemp = "NA";
    public String mCurrentRealTemp = "NA";
    public String mCurrentMaxTemp = "NA";
    public String mCurrentMinTemp = "NA";
    public String mCurrentSnowFall = "NA";
    public String mCurrentPressure = "NA";
    public String mSunRise = "NA";
    public String mSunSet = "NA";
    public String mObservationTime = "NA";

    /****************
     * WEB LINKS
     *****************/
    public String mCurrentWeatherWebLinkURL = "NA";
    public String mCurrentWebLinkURL = "NA";/* Web link for current weather */

    /****************
     * EXTENDED
     *****************/
    public String mExtendedWebLinkURL = "NA";

    /**
     * The count is a string like every other field, so callers must parse it and handle "NA" or
     * null before using it as a number.
     */
    public String mSpecialReport_count = "NA"; /* Total count */
    public String mSpecialReport_title = "NA";
    public String mSpecialReport_summary = "NA";
    public String mSpecialReport_mobileLink = "NA";
    public String mSpecialReport_endTime = "NA";

    // CURRENT WEATHER
    public String mCurrentDayIcon = "NA";
    public String mCurrentNightIcon = "NA";
    public String mCurrentDayWeatherText = "NA";
    public String mCurrentNightWeatherText = "NA";
    public String mCurrentHumidity = "NA";
    public String mCurrentWindSpeed = "NA";
    public String mCurrentWindDirection = "NA";
    public String mCurrentUV = "NA";
    public String mCurrentUVName = "NA";
    public String mCurrentUVText = "NA";
    public String mCurrentUVLink = "NA";
    public String mCurrentRainFall = "NA";

    // Dog walking comfort
    public String mCurrentDogWalkingComfort = "NA";
    public String mCurrentDogWalkingComfortName = "NA";
    public String mCurrentDogWalkingComfortText = "NA";
    public String mCurrentDogWalkingComfortLink = "NA";

    // Jogging
    public String mCurrentJogging = "NA";
    public String mCurrentJoggingName = "NA";
    public String mCurrentJoggingText = "NA";
    public String mCurrentJoggingLink = "NA";

    // Outdoor activity
    public String mCurrentOutdoorActivity = "NA";
    public String mCurrentOutdoorActivityName = "NA";
    public String mCurrentOutdoorActivityText = "NA";
    public String mCurrentOutdoorActivityLink = "NA";

    // Mosquito Activity
    public String mCurrentMosquitoActivity = "NA";
    public String mCurrentMosquitoActivityName = "NA";
    public String mCurrentMosquitoActivityText = "NA";
    public String mCurrentMosquitoActivityLink = "NA";

    // Common cold
    public String mCurrentCommonCold = "NA";
    public String mCurrentCommonColdName = "NA";
    public String mCurrentCommonColdText = "NA";
    public String mCurrentCommonColdLink = "NA";

    // Stargazing
    public String mCurrentStargazing = "NA";
    public String mCurrentStargazingName = "NA";
    public String mCurrentStargazingText = "NA";
    public String mCurrentStargazingLink = "NA";

    // Food Poisoning
    public String mFoodPoisoning = "NA";
    public String mFoodPoisoningName = "NA";
    public String mFoodPoisoningText = "NA";

    // Risk of frozen pipe burst
    public String mRiskOfFrozenPipeBurst = "NA";
    public String mRiskOfFrozenPipeBurstName = "NA";
    public String mRiskOfFrozenPipeBurstText = "NA";

    // Pollens
    public String mPinePollen = "NA";
    public String mPinePollenName = "NA";
    public String mPinePollenText = "NA";
    public String mKMALink = "NA";
    public String mTreePollen = "NA";
    public String mTreePollenName = "NA";
    public String mTreePollenText = "NA";
    public String mWeedPollen = "NA";
    public String mWeedPollenName = "NA";
    public String mWeedPollenText = "NA";
    // Discomfort
    public String mDiscomfort = "NA";
    public String mDiscomfortName = "NA";
    public String mDiscomfortText = "NA";
    // MobileLink
    public String mMobileLink = "NA";
    /**
     * Leaves every field at its default, with CPName null and the rest "NA" or "false".
     */
    public WeatherInfo() {
    }

    /**
     * The parcel must be positioned at the start of a record produced by writeToParcel, because
     * readParcel consumes exactly 85 strings in that order.
     */
    public WeatherInfo(Parcel in) {
        readParcel(in);
    }

    /**
     * Builds a record for the device's current location; mLocationID stays "NA" because no ID is
     * given.
     */
    public WeatherInfo(String mCreatedTime, String mLanguage) {
        mCurrentLocation = "true";
        this.mCreatedTime = mCreatedTime;
        this.mLanguage = mLanguage;
    }

    /**
     * Builds a record for a specific location by ID; mCurrentLocation keeps its "false" default.
     */
    public WeatherInfo(String mLocationID, String mCreatedTime, String mLanguage) {
        this.mLocationID = mLocationID;
        this.mCreatedTime = mCreatedTime;
        this.mLanguage = mLanguage;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no special objects such as file descriptors, which holds
        // because only strings are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int arg1) {
        // This order is the wire format: Parcel strings carry no names, so each write here must
        // match the read at the same position in readParcel, and a new field must be added at the
        // same point in both.
        out.writeString(CPName);
        out.writeString(mCreatedTime);
        out.writeString(mLanguage);
        out.writeString(mUnitTemp);
        out.writeString(mUnitSpeed);
        out.writeString(mLocationID);
        out.writeString(mCityName);
        out.writeString(mDistrict);
        out.writeString(mAdminArea);
        out.writeString(mCountry);
        out.writeString(mLatitude);
        out.writeString(mLongitude);
        out.writeString(mGMTOffset);
        out.writeString(mIsDaylightSaving);
        out.writeString(mDayNight);
        out.writeString(mWeatherText);
        out.writeString(mIconNumberFromCP);
        out.writeString(mIconNumberFromService);
        out.writeString(mCurrentTemp);
        out.writeString(mCurrentRealTemp);
        out.writeString(mCurrentMaxTemp);
        out.writeString(mCurrentMinTemp);
        out.writeString(mCurrentWindSpeed);
        out.writeString(mCurrentWindDirection);
        out.writeString(mCurrentHumidity);
        out.writeString(mCurrentWeatherWebLinkURL);
        out.writeString(mCurrentWebLinkURL);
        out.writeString(mCurrentDayIcon);
        out.writeString(mCurrentNightIcon);
        out.writeString(mCurrentDayWeatherText);
        out.writeString(mCurrentNightWeatherText);
        out.writeString(mExtendedWebLinkURL);

        // Special-report strings come before the index strings, and readParcel reads them in that
        // same order.
        writeStringSpecialReport(out);
        writeStringIndices(out);
    }

    /**
     * Writes the five special-report strings; readStringSpecialReport reads them back in the same
     * order.
     */
    private void writeStringSpecialReport(Parcel out) {
        out.writeString(mSpecialReport_count);
        out.writeString(mSpecialReport_title);
        out.writeString(mSpecialReport_summary);
        out.writeString(mSpecialReport_mobileLink);
        out.writeString(mSpecialReport_endTime);
    }

    /**
     * Writes each index as value, name, text and, for the first seven, a link, then mKMALink and
     * mMobileLink, for 48 strings.
     */
    private void writeStringIndices(Parcel out) {

        out.writeString(mCurrentUV);
        out.writeString(mCurrentUVName);
        out.writeString(mCurrentUVText);
        out.writeString(mCurrentUVLink);
        out.writeString(mCurrentJogging);
        out.writeString(mCurrentJoggingName);
        out.writeString(mCurrentJoggingText);
        out.writeString(mCurrentJoggingLink);
        out.writeString(mCurrentOutdoorActivity);
        out.writeString(mCurrentOutdoorActivityName);
        out.writeString(mCurrentOutdoorActivityText);
        out.writeString(mCurrentOutdoorActivityLink);
        out.writeString(mCurrentMosquitoActivity);
        out.writeString(mCurrentMosquitoActivityName);
        out.writeString(mCurrentMosquitoActivityText);
        out.writeString(mCurrentMosquitoActivityLink);
        out.writeString(mCurrentStargazing);
        out.writeString(mCurrentStargazingName);
        out.writeString(mCurrentStargazingText);
        out.writeString(mCurrentStargazingLink);
        out.writeString(mCurrentDogWalkingComfort);
        out.writeString(mCurrentDogWalkingComfortName);
        out.writeString(mCurrentDogWalkingComfortText);
        out.writeString(mCurrentDogWalkingComfortLink);
        out.writeString(mCurrentCommonCold);
        out.writeString(mCurrentCommonColdName);
        out.writeString(mCurrentCommonColdText);
        out.writeString(mCurrentCommonColdLink);
        out.writeString(mFoodPoisoning);
        out.writeString(mFoodPoisoningName);
        out.writeString(mFoodPoisoningText);
        out.writeString(mRiskOfFrozenPipeBurst);
        out.writeString(mRiskOfFrozenPipeBurstName);
        out.writeString(mRiskOfFrozenPipeBurstText);
        out.writeString(mDiscomfort);
        out.writeString(mDiscomfortName);
        out.writeString(mDiscomfortText);
        out.writeString(mPinePollen);
        out.writeString(mPinePollenName);
        out.writeString(mPinePollenText);
        out.writeString(mTreePollen);
        out.writeString(mTreePollenName);
        out.writeString(mTreePollenText);
        out.writeString(mWeedPollen);
        out.writeString(mWeedPollenName);
        out.writeString(mWeedPollenText);
        // These two links come last, after the weed pollen group, and must stay last in
        // readStringIndices too.
        out.writeString(mKMALink);
        out.writeString(mMobileLink);
    }

    /**
     * Mirrors writeToParcel. If one read is missed or reordered, every later value lands in the
     * wrong field. Any value may come back null if the sender held null.
     */
    private void readParcel(Parcel in) {
        CPName = in.readString();
        mCreatedTime = in.readString();
        mLanguage = in.readString();
        mUnitTemp = in.readString();
        mUnitSpeed = in.readString();
        mLocationID = in.readString();
        mCityName = in.readString();
        mDistrict = in.readString();
        mAdminArea = in.readString();
        mCountry = in.readString();
        mLatitude = in.readString();
        mLongitude = in.readString();
        mGMTOffset = in.readString();
        mIsDaylightSaving = in.readString();
        mDayNight = in.readString();
        mWeatherText = in.readString();
        mIconNumberFromCP = in.readString();
        mIconNumberFromService = in.readString();
        mCurrentTemp = in.readString();
        mCurrentRealTemp = in.readString();
        mCurrentMaxTemp = in.readString();
        mCurrentMinTemp = in.readString();
        mCurrentWindSpeed = in.readString();
        mCurrentWindDirection = in.readString();
        mCurrentHumidity = in.readString();
        mCurrentWeatherWebLinkURL = in.readString();
        mCurrentWebLinkURL = in.readString();
        mCurrentDayIcon = in.readString();
        mCurrentNightIcon = in.readString();
        mCurrentDayWeatherText = in.readString();
        mCurrentNightWeatherText = in.readString();
        mExtendedWebLinkURL = in.readString();

        // Must run after the 32 main reads and before the index reads, matching the write order.
        readStringSpecialReport(in);
        readStringIndices(in);
    }

    /**
     * Reads the five strings written by writeStringSpecialReport, in the same order.
     */
    private void readStringSpecialReport(Parcel in) {
        mSpecialReport_count = in.readString();
        mSpecialReport_title = in.readString();
        mSpecialReport_summary = in.readString();
        mSpecialReport_mobileLink = in.readString();
        mSpecialReport_endTime = in.readString();
    }

    /**
     * Reads the same 48 strings that writeStringIndices wrote; the order of the groups here
     * differs from the field declarations and must follow the write method, not the field list.
     */
    private void readStringIndices(Parcel in) {

        mCurrentUV = in.readString();
        mCurrentUVName = in.readString();
        mCurrentUVText = in.readString();
        mCurrentUVLink = in.readString();
        mCurrentJogging = in.readString();
        mCurrentJoggingName = in.readString();
        mCurrentJoggingText = in.readString();
        mCurrentJoggingLink = in.readString();
        mCurrentOutdoorActivity = in.readString();
        mCurrentOutdoorActivityName = in.readString();
        mCurrentOutdoorActivityText = in.readString();
        mCurrentOutdoorActivityLink = in.readString();
        mCurrentMosquitoActivity = in.readString();
        mCurrentMosquitoActivityName = in.readString();
        mCurrentMosquitoActivityText = in.readString();
        mCurrentMosquitoActivityLink = in.readString();
        mCurrentStargazing = in.readString();
        mCurrentStargazingName = in.readString();
        mCurrentStargazingText = in.readString();
        mCurrentStargazingLink = in.readString();
        mCurrentDogWalkingComfort = in.readString();
        mCurrentDogWalkingComfortName = in.readString();
        mCurrentDogWalkingComfortText = in.readString();
        mCurrentDogWalkingComfortLink = in.readString();
        mCurrentCommonCold = in.readString();
        mCurrentCommonColdName = in.readString();
        mCurrentCommonColdText = in.readString();
        mCurrentCommonColdLink = in.readString();
        mFoodPoisoning = in.readString();
        mFoodPoisoningName = in.readString();
        mFoodPoisoningText = in.readString();
        mRiskOfFrozenPipeBurst = in.readString();
        mRiskOfFrozenPipeBurstName = in.readString();
        mRiskOfFrozenPipeBurstText = in.readString();
        mDiscomfort = in.readString();
        mDiscomfortName = in.readString();
        mDiscomfortText = in.readString();
        mPinePollen = in.readString();
        mPinePollenName = in.readString();
        mPinePollenText = in.readString();
        mTreePollen = in.readString();
        mTreePollenName = in.readString();
        mTreePollenText = in.readString();
        mWeedPollen = in.readString();
        mWeedPollenName = in.readString();
        mWeedPollenText = in.readString();
        mKMALink = in.readString();
        mMobileLink = in.readString();
    }
}
