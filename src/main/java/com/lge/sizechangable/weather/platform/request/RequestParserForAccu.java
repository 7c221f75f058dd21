/*
 * Turns weather service JSON responses into fields of a WeatherInfoForDB record. parseData reads
 * the whole stream as text and checks whether the top-level value is an array or an object. The
 * caller's type code then picks one parse method, which writes straight into the shared record.
 * Location parsing sets the country and region codes that the AW indices parser reads later, so
 * location responses must be handled first. Temperature and wind readings follow the user's unit
 * settings, checked on each read through needToConvert.
 */
package com.lge.sizechangable.weather.platform.request;

import android.content.Context;
import android.net.Uri;

import com.lge.sizechangable.weather.export.WeatherInfo;
import com.lge.sizechangable.weather.platform.dataholder.WeatherInfoForDB;
import com.lge.sizechangable.weather.platform.util.SettingUtils;
import com.lge.sizechangable.weather.platform.util.Utils;
import com.lge.sizechangable.weather.platform.util.WLog;
import com.lge.sizechangable.weather.platform.util.WeatherIconManager;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RequestParserForAccu implements RequestParser {

    private static final String TAG = "ReqParserAcc";

    /**
     * Request type codes passed as Type to parseData. Codes 500, 1000, 3000 and 5000 are handled
     * only when the response is a JSON object. Codes 2000, 4000, 6000, 6500, 7000 and 7500 are
     * handled only when it is an array. A code paired with the other shape is ignored.
     */
    public static final int TYPE_GET_CURRENT_LOCATION_ID = 500;
    public static final int TYPE_GET_LOCATION_ID = 1000;
    public static final int TYPE_GET_CURRENT_CITY_INFO = 2000;
    public static final int TYPE_GET_CURRENT_CITY_FORECAST = 3000;
    public static final int TYPE_GET_CURRENT_CITY_HOURLY_FORECAST = 4000;
    public static final int TYPE_GET_CURRENT_CITY_AIR_QUALITY = 5000;
    public static final int TYPE_GET_CURRENT_CITY_INDICES_AW = 6000;
    public static final int TYPE_GET_CURRENT_CITY_INDICES_KMA = 6500;
    public static final int TYPE_GET_CURRENT_CITY_INDICES_KMA_24HOUR = 7000;
    public static final int TYPE_GET_CURRENT_CITY_ALERT = 7500;

    /**
     * Selector values for needToConvert. They are not unit settings themselves.
     */
    private final int TEMP_UNIT = 0;
    private final int WIND_UNIT = 1;

    /**
     * Used only to read the unit settings through SettingUtils.
     */
    private Context mContext = null;

    public RequestParserForAccu(Context context) {
        mContext = context;
    }

    @Override
    public void parseData(InputStream fis, WeatherInfoForDB info, int Type) {
        // The full stream is read into memory first, because JSONTokener needs the whole text.
        String string_data = Utils.getStringFromStream(fis);
        // A null or empty body leaves info untouched. The isEmpty test already covers the
        // equalsIgnoreCase test.
        if (null == string_data || string_data.isEmpty() || "".equalsIgnoreCase(string_data)) {
            return;
        }
        try {
            JSONTokener tokener = new JSONTokener(string_data);
            // nextValue reads only the first top-level value. Its runtime type decides between the
            // array and object parsers. A bare string or number at top level matches neither, so
            // nothing happens.
            Object object = tokener.nextValue();
            if (object instanceof JSONArray) {
                this.parseJsonArray((JSONArray) object, info, Type);
            } else if (object instanceof JSONObject) {
                this.parseJsonObject((JSONObject) object, info, Type);
            }
        } catch (JSONException e) {
            WLog.e(TAG, "JSONException occurs!");
            e.printStackTrace();
        }
    }

    /**
     * Handles object-shaped responses. info is typed as WeatherInfo but is cast to
     * WeatherInfoForDB in every branch. parseData always passes a WeatherInfoForDB, so the casts
     * hold.
     */
    private void parseJsonObject(JSONObject object, WeatherInfo info, int parserType)
            throws JSONException {
        switch (parserType) {
            // Both location codes share parseLocationID. The code is passed along because only the
            // current-location code may pick a supplemental admin area as the district.
            case TYPE_GET_CURRENT_LOCATION_ID:
                WLog.dh(TAG, "TYPE_GET_CURRENT_LOCATION_ID");
                parseLocationID(object, (WeatherInfoForDB) info, parserType);
                break;
            case TYPE_GET_LOCATION_ID:
                parseLocationID(object, (WeatherInfoForDB) info, parserType);
                break;
            case TYPE_GET_CURRENT_CITY_FORECAST:
                parseForecast(object, (WeatherInfoForDB) info);
                break;
            case TYPE_GET_CURRENT_CITY_AIR_QUALITY:
                parserAirQuality(object, (WeatherInfoForDB) info);
                break;
            default:
                break;

        }
    }

    /**
     * Handles array-shaped responses by type code. An unknown code falls to default and leaves
     * info unchanged.
     */
    private void parseJsonArray(JSONArray object, WeatherInfoForDB info, int parserType)
            throws JSONException {

        switch (parserType) {
            case TYPE_GET_CURRENT_CITY_INFO:
                parseCityInfo(object, info);
                break;
            case TYPE_GET_CURRENT_CITY_HOURLY_FORECAST:
                parseHourlyForecast(object, info);
                break;
            case TYPE_GET_CURRENT_CITY_INDICES_AW:
                parseCityIndicesAWInfo(object, info);
                break;
            case TYPE_GET_CURRENT_CITY_INDICES_KMA:
                parseCityIndicesKMAInfo(object, info);
                break;
            case TYPE_GET_CURRENT_CITY_INDICES_KMA_24HOUR:
                parseCityIndicesKMA24HourInfo(object, info);
                break;
            case TYPE_GET_CURRENT_CITY_ALERT:
                parseCityAlertInfo(object, info);
                break;
            default:
                break;
        }
    }

    /**
     * Each array element carries a numeric ID. IDs 139 and 141 fill the discomfort and frozen-pipe
     * fields, and any other ID is skipped. mKMALink is shared, so the last matching element in the
     * array decides its value.
     */
    private void parseCityIndicesKMA24HourInfo(JSONArray jsonArray, WeatherInfoForDB wInfo)
            throws JSONException {
        // An empty array only logs and leaves the earlier values in place.
        if (jsonArray.length() == 0) {
            WLog.e(TAG, "[parseCityIndicesKMAHourInfo]jsonArray.length() == 0");

        } else {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject aRootObj = jsonArray.getJSONObject(i);
                // getInt throws when an element has no ID, which aborts the rest of the loop
                // through parseData's catch.
                switch (aRootObj.getInt("ID")) {
                    case 139:
                        wInfo.mDiscomfort = aRootObj.getString("Value");
                        wInfo.mDiscomfortName = aRootObj.getString("Name");
                        wInfo.mDiscomfortText = aRootObj.getString("Category");
                        wInfo.mKMALink = aRootObj.getString("MobileLink");
                        break;
                    case 141:
                        wInfo.mRiskOfFrozenPipeBurst = aRootObj.getString("Value");
                        wInfo.mRiskOfFrozenPipeBurstName = aRootObj.getString("Name");
                        wInfo.mRiskOfFrozenPipeBurstText = aRootObj.getString("Category");
                        wInfo.mKMALink = aRootObj.getString("MobileLink");
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Same scheme as the 24-hour parser for IDs 136, 140, 153, 154, 155 and 156. IDs 140 and 153
     * write their own link fields. The others overwrite the shared mKMALink.
     */
    private void parseCityIndicesKMAInfo(JSONArray jsonArray, WeatherInfoForDB wInfo)
            throws JSONException {

        if (jsonArray.length() == 0) {
            WLog.e(TAG, "[parseCityIndicesKMAInfo]jsonArray.length() == 0");

        } else {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject aRootObj = jsonArray.getJSONObject(i);
                switch (aRootObj.getInt("ID")) {
                    case 136:
                        wInfo.mFoodPoisoning = aRootObj.getString("Value");
                        wInfo.mFoodPoisoningName = aRootObj.getString("Name");
                        wInfo.mFoodPoisoningText = aRootObj.getString("Category");
                        wInfo.mKMALink = aRootObj.getString("MobileLink");
                        break;
                    case 140:
                        // This writes the same UV fields that parseHourlyForecast fills from the
                        // first hourly entry. Whichever response is parsed last wins.
                        wInfo.mCurrentUV = aRootObj.getString("Value");
                        wInfo.mCurrentUVName = aRootObj.getString("Name");
                        wInfo.mCurrentUVText = aRootObj.getString("Category");
                        wInfo.mCurrentUVLink = aRootObj.getString("MobileLink");
                        break;
                    case 154:
                        wInfo.mTreePollen = aRootObj.getString("Value");
                        wInfo.mTreePollenName = aRootObj.getString("Name");
                        wInfo.mTreePollenText = aRootObj.getString("Category");
                        wInfo.mKMALink = aRootObj.getString("MobileLink");
                        break;
                    case 155:
                        wInfo.mPinePollen = aRootObj.getString("Value");
                        wInfo.mPinePollenName = aRootObj.getString("Name");
                        wInfo.mPinePollenText = aRootObj.getString("Category");
                        wInfo.mKMALink = aRootObj.getString("MobileLink");
                        break;
                    case 156:
                        wInfo.mWeedPollen = aRootObj.getString("Value");
                        wInfo.mWeedPollenName = aRootObj.getString("Name");
                        wInfo.mWeedPollenText = aRootObj.getString("Category");
                        wInfo.mKMALink = aRootObj.getString("MobileLink");
                        break;
                    case 153:
                        // Also written by ID 25 in parseCityIndicesAWInfo, so the later parse
                        // wins.
                        wInfo.mCurrentCommonCold = aRootObj.getString("Value");
                        wInfo.mCurrentCommonColdName = aRootObj.getString("Name");
                        wInfo.mCurrentCommonColdText = aRootObj.getString("Category");
                        wInfo.mCurrentCommonColdLink = aRootObj.getString("MobileLink");
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Maps AW index IDs 29, 2, 12, 17, 43 and 25 to their Value, Name, Category and MobileLink
     * fields. Each matching ID overwrites its group.
     */
    private void parseCityIndicesAWInfo(JSONArray jsonArray, WeatherInfoForDB wInfo)
            throws JSONException {

        if (jsonArray.length() == 0) {
            WLog.e(TAG, "[parseCityIndicesAWInfo]jsonArray.length() == 0");

        } else {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject aRootObj = jsonArray.getJSONObject(i);
                switch (aRootObj.getInt("ID")) {
                    case 29:
                        wInfo.mCurrentOutdoorActivity = aRootObj.getString("Value");
                        wInfo.mCurrentOutdoorActivityName = aRootObj.getString("Name");
                        wInfo.mCurrentOutdoorActivityText = aRootObj.getString("Category");
                        wInfo.mCurrentOutdoorActivityLink = aRootObj.getString("MobileLink");
                        break;
                    case 2:
                        wInfo.mCurrentJogging = aRootObj.getString("Value");
                        wInfo.mCurrentJoggingName = aRootObj.getString("Name");
                        wInfo.mCurrentJoggingText = aRootObj.getString("Category");
                        wInfo.mCurrentJoggingLink = aRootObj.getString("MobileLink");
                        break;
                    case 12:
                        wInfo.mCurrentStargazing = aRootObj.getString("Value");
                        wInfo.mCurrentStargazingName = aRootObj.getString("Name");
                        wInfo.mCurrentStargazingText = aRootObj.getString("Category");
                        wInfo.mCurrentStargazingLink = aRootObj.getString("MobileLink");
                        break;
                    case 17:
                        wInfo.mCurrentMosquitoActivity = aRootObj.getString("Value");
                        wInfo.mCurrentMosquitoActivityName = aRootObj.getString("Name");
                        wInfo.mCurrentMosquitoActivityText = aRootObj.getString("Category");
                        wInfo.mCurrentMosquitoActivityLink = aRootObj.getString("MobileLink");
                        break;
                    case 43:
                        wInfo.mCurrentDogWalkingComfort = aRootObj.getString("Value");
                        wInfo.mCurrentDogWalkingComfortName = aRootObj.getString("Name");
                        wInfo.mCurrentDogWalkingComfortText = aRootObj.getString("Category");
                        wInfo.mCurrentDogWalkingComfortLink = aRootObj.getString("MobileLink");
                        break;
                    case 25:
                        // ID 25 is stored only for country US in region NAM. This reads
                        // mCountryCode and mRegionCode, which parseLocationID sets, so a location
                        // response must have been parsed into the same record first.
                        if (wInfo.mCountryCode.equals("US") && wInfo.mRegionCode.equals("NAM")) {
                            wInfo.mCurrentCommonCold = aRootObj.getString("Value");
                            wInfo.mCurrentCommonColdName = aRootObj.getString("Name");
                            wInfo.mCurrentCommonColdText = aRootObj.getString("Category");
                            wInfo.mCurrentCommonColdLink = aRootObj.getString("MobileLink");
                        }
                        break;
                    default:
                        break;
                }

            }
        }
    }

    /**
     * Stores the alert count, then details from the first alert only. Any later alerts are counted
     * but not read.
     */
    private void parseCityAlertInfo(JSONArray jsonArray, WeatherInfoForDB wInfo)
            throws JSONException {

        // The count is written before the empty check, so an empty array records "0" and leaves
        // the old title, summary, link and end time as they were.
        wInfo.mSpecialReport_count = String.valueOf(jsonArray.length());
        if (jsonArray.length() == 0) {
            WLog.e(TAG, "[parseCityAlertInfo]jsonArray.length() == 0");

        } else {
            wInfo.mSpecialReport_title = jsonArray.getJSONObject(0).getJSONObject("Description")
                    .getString("Localized");
            // Summary and end time both come from the first entry of the first alert's Area array.
            // An empty Area array throws JSONException.
            wInfo.mSpecialReport_summary = ((JSONObject) (jsonArray.getJSONObject(0)
                    .getJSONArray("Area").get(0))).getString("Summary");
            // The alert link gets the same partner parameter that getWebLinkURL appends.
            wInfo.mSpecialReport_mobileLink = Uri
                    .parse(jsonArray.getJSONObject(0).getString("MobileLink")).buildUpon()
                    .appendQueryParameter("partner", "PARTNER_ID_PLACEHOLDER")
                    .build().toString();
            wInfo.mSpecialReport_endTime = ((JSONObject) (jsonArray.getJSONObject(0)
                    .getJSONArray("Area").get(0))).getString("EpochEndTime");
        }

    }

    /**
     * Copies six pollutant readings. Particulate values are stored as given. Ozone, sulfur dioxide
     * and nitrogen dioxide are scaled by convertToPPM. A missing key throws JSONException and
     * skips the readings after it.
     */
    private void parserAirQuality(JSONObject jsonObject, WeatherInfoForDB wInfo)
            throws JSONException {

        // pm10{
        String value = null;
        value = jsonObject.getString("ParticulateMatter10");
        if (null != value) {
            wInfo.mPm10 = value;
        }
        // }

        // pm2_5{
        String ultra_fine_particle = null;
        ultra_fine_particle = jsonObject.getString("ParticulateMatter2_5");
        if (null != ultra_fine_particle) {
            wInfo.mPm2_5 = ultra_fine_particle;
        }
        // }

        // o3{
        String ozone = null;
        ozone = jsonObject.getString("Ozone");
        // A JSON null read through getString comes back as the text "null". That text is skipped
        // here, so the previous value stays.
        if (!ozone.equals("null")) {
            wInfo.mO3 = convertToPPM(ozone);
        }
        // }

        // co{
        String carbonMonoxide = null;
        carbonMonoxide = jsonObject.getString("CarbonMonoxide");
        if (!carbonMonoxide.equals("null")) {
            wInfo.mCO = carbonMonoxide;
        }
        // }

        // so2{
        String sulfurDioxide = null;
        sulfurDioxide = jsonObject.getString("SulfurDioxide");
        if (!sulfurDioxide.equals("null")) {
            wInfo.mSO2 = convertToPPM(sulfurDioxide);
        }
        // }

        // no2{
        String nitrogenDioxide = null;
        nitrogenDioxide = jsonObject.getString("NitrogenDioxide");
        if (!nitrogenDioxide.equals("null")) {
            wInfo.mNO2 = convertToPPM(nitrogenDioxide);
        }
        // }
    }

    /**
     * Multiplies the numeric text by 0.001, so "40" becomes "0.04". Text that does not parse as a
     * number gives "NA" instead of throwing.
     */
    private String convertToPPM(String value) {
        double input = 0;
        double output = 0.0;
        String ret = "NA";
        try {
            input = Double.valueOf(value).doubleValue();
            output = (input) * 0.001;
            ret = String.valueOf(output);
        } catch (NumberFormatException e) {
        }
        return ret;
    }

    /**
     * Copies position, time zone, key and names from a location object. Every lookup uses
     * getString, getJSONObject or getBoolean, so any missing key throws and stops the fields after
     * it.
     */
    private void parseLocationID(JSONObject jsonObj, WeatherInfoForDB wInfo, int parserType)
            throws JSONException {

        wInfo.mLatitude = jsonObj.getJSONObject("GeoPosition").getString("Latitude");
        wInfo.mLongitude = jsonObj.getJSONObject("GeoPosition").getString("Longitude");
        wInfo.mGMTOffset = jsonObj.getJSONObject("TimeZone").getString("GmtOffset");
        wInfo.mGMTOffset_raw = jsonObj.getJSONObject("TimeZone").getString("Name");
        // Stored as "1" or "0" instead of a boolean string.
        wInfo.mIsDaylightSaving = jsonObj.getJSONObject("TimeZone")
                .getBoolean("IsDaylightSaving") ? "1" : "0";
        wInfo.mLocationID = jsonObj.getString("Key");
        wInfo.mCityName = getValidName(jsonObj);
        // The district name comes from a supplemental admin area when getValidObject finds one.
        // Otherwise it comes from the location object itself, and the district then equals the
        // city name.
        wInfo.mDistrict = getValidName(getValidObject(jsonObj, parserType));
        wInfo.mAdminArea = getValidName(jsonObj.getJSONObject("AdministrativeArea"));
        wInfo.mCountry = getValidName(jsonObj.getJSONObject("Country"));
        wInfo.mCountryCode = jsonObj.getJSONObject("Country").getString("ID");
        wInfo.mRegionCode = jsonObj.getJSONObject("Region").getString("ID");

    }

    /**
     * Prefers LocalizedName. It falls back to EnglishName when the localized name is empty or
     * "NA", compared case-insensitively. A missing EnglishName throws JSONException.
     */
    private String getValidName(JSONObject obj) throws JSONException {
        String name = obj.getString("LocalizedName");
        if (name == null || name.equalsIgnoreCase("NA") || name.equalsIgnoreCase("")) {
            name = obj.getString("EnglishName");
        }
        return name;
    }

    /**
     * Returns obj unless the request was the current-location lookup on a Korea target. In that
     * case it returns the first supplemental admin area whose Level is 3.
     */
    private JSONObject getValidObject(JSONObject obj, int parserType) throws JSONException {

        JSONObject validObject = obj;
        // This runs for every call, including when the result will not be used. A response without
        // SupplementalAdminAreas therefore throws before the type check.
        JSONArray supplementalAdminAreas = (JSONArray) obj.get("SupplementalAdminAreas");
        if (TYPE_GET_CURRENT_LOCATION_ID == parserType && Utils.isTargetedAtTheKorea()) {

            int dongLevel = 3;
            for (int i = 0; i < supplementalAdminAreas.length(); i++) {
                JSONObject area = (JSONObject) supplementalAdminAreas.get(i);
                // The direct Integer cast expects Level to come back as a JSON integer.
                Integer level = (Integer) (area.get("Level"));
                if (level.intValue() == dongLevel) {
                    // If level is 3, the supplemental admin area has data we
                    // want.
                    validObject = area;
                    break;
                }
            }
        }

        return validObject;
    }

    /**
     * Reads current conditions from the first array element only. Other elements are ignored, and
     * an empty array only logs.
     */
    private void parseCityInfo(JSONArray jsonArray, WeatherInfoForDB wInfo) throws JSONException {

        if (jsonArray.length() == 0) {
            WLog.e(TAG, "[parseCityInfo]jsonArray.length() == 0");
        } else {
            JSONObject jsonObj = jsonArray.getJSONObject(0);
            wInfo.mWeatherText = jsonObj.getString("WeatherText");
            wInfo.mIconNumberFromCP = jsonObj.getString("WeatherIcon");
            // The raw icon code is kept in mIconNumberFromCP. The converted code goes into
            // mIconNumberFromService.
            wInfo.mIconNumberFromService = WeatherIconManager
                    .convertIconFromAWToLG(wInfo.mIconNumberFromCP);
            wInfo.mCurrentWindDirection = jsonObj.getJSONObject("Wind").getJSONObject("Direction")
                    .getString("Localized");
            wInfo.mCurrentHumidity = jsonObj.getString("RelativeHumidity");
            // getDouble turns the rainfall number into text such as "0.0", even when the JSON
            // holds an integer.
            wInfo.mCurrentRainFall = Double.toString(
                    jsonObj.getJSONObject("Precip1hr").getJSONObject("Metric").getDouble("Value"));
            wInfo.mCurrentWeatherWebLinkURL = getWebLinkURL(jsonObj);

            // A non-zero temperature setting selects the Imperial block and unit "F". Otherwise
            // the Metric block and "C" are used, with no arithmetic either way.
            if (needToConvert(TEMP_UNIT)) {
                wInfo.mUnitTemp = "F";
                wInfo.mCurrentTemp = jsonObj.getJSONObject("Temperature").getJSONObject("Imperial")
                        .getString("Value");
                wInfo.mCurrentRealTemp = jsonObj.getJSONObject("RealFeelTemperature")
                        .getJSONObject("Imperial").getString("Value");
            } else {
                wInfo.mUnitTemp = "C";
                wInfo.mCurrentTemp = jsonObj.getJSONObject("Temperature").getJSONObject("Metric")
                        .getString("Value");
                wInfo.mCurrentRealTemp = jsonObj.getJSONObject("RealFeelTemperature")
                        .getJSONObject("Metric").getString("Value");
            }

            // A non-zero wind setting takes the Imperial speed as given. Otherwise the Metric
            // speed is converted to m/s through Utils, as its name and the "m/s" label indicate.
            if (needToConvert(WIND_UNIT)) {
                wInfo.mUnitSpeed = "mi/h";
                wInfo.mCurrentWindSpeed = jsonObj.getJSONObject("Wind").getJSONObject("Speed")
                        .getJSONObject("Imperial").getString("Value");
            } else {
                wInfo.mUnitSpeed = "m/s";
                wInfo.mCurrentWindSpeed = Utils
                        .converFromKMeterPerHourToMeterPerSec(jsonObj.getJSONObject("Wind")
                                .getJSONObject("Speed").getJSONObject("Metric").getString("Value"));
            }
            // Pressure
            wInfo.mCurrentPressure = jsonObj.getJSONObject("Pressure").getJSONObject("Metric")
                    .getString("Value");
        }
    }

    /**
     * Entry 0 of DailyForecasts fills the current-day fields. Each later entry i appends a day and
     * fills Days[i-1], so five entries give the current day plus four Days. Days.get(i - 1) holds
     * only if Days is empty on entry.
     */
    private void parseForecast(JSONObject jsonObj, WeatherInfoForDB wInfo) throws JSONException {
        JSONObject headlineObj = jsonObj.getJSONObject("Headline");
        wInfo.mExtendedWebLinkURL = getWebLinkURL(headlineObj);

        WLog.vh(TAG, "parseForecast : " + wInfo.mExtendedWebLinkURL);

        JSONArray daysArray = jsonObj.getJSONArray("DailyForecasts");

        for (int i = 0; i < daysArray.length(); i++) {

            if (i == 0) {
                // The values are used as given when the setting is non-zero, and passed through
                // convertFromFahrenheitToCelsius otherwise. The daily values are therefore treated
                // as Fahrenheit.
                if (needToConvert(TEMP_UNIT)) {

                    wInfo.mCurrentMaxTemp = daysArray.getJSONObject(i).getJSONObject("Temperature")
                            .getJSONObject("Maximum").getString("Value");
                    wInfo.mCurrentMinTemp = daysArray.getJSONObject(i).getJSONObject("Temperature")
                            .getJSONObject("Minimum").getString("Value");
                } else {
                    wInfo.mCurrentMaxTemp = Utils.convertFromFahrenheitToCelsius(
                            daysArray.getJSONObject(i).getJSONObject("Temperature")
                                    .getJSONObject("Maximum").getString("Value"));
                    wInfo.mCurrentMinTemp = Utils.convertFromFahrenheitToCelsius(
                            daysArray.getJSONObject(i).getJSONObject("Temperature")
                                    .getJSONObject("Minimum").getString("Value"));
                }
                wInfo.mCurrentWebLinkURL = getWebLinkURL(daysArray.getJSONObject(i));
                wInfo.mCurrentDayIcon = WeatherIconManager.convertIconFromAWToLG(
                        daysArray.getJSONObject(i).getJSONObject("Day").getString("Icon"));
                wInfo.mCurrentDayWeatherText = daysArray.getJSONObject(i).getJSONObject("Day")
                        .getString("IconPhrase");
                wInfo.mCurrentNightIcon = WeatherIconManager.convertIconFromAWToLG(
                        daysArray.getJSONObject(i).getJSONObject("Night").getString("Icon"));
                wInfo.mCurrentNightWeatherText = daysArray.getJSONObject(i).getJSONObject("Night")
                        .getString("IconPhrase");

                // Sunrise and sunset for the current day come from entry 0. getSunRiseFormat
                // reduces each to HH:mm.
                wInfo.mSunRise = getSunRiseFormat(
                        daysArray.getJSONObject(i).getJSONObject("Sun").getString("Rise"));
                wInfo.mSunSet = getSunRiseFormat(
                        daysArray.getJSONObject(i).getJSONObject("Sun").getString("Set"));
            } else {
                wInfo.addDay();
                // Only the first future day (entry 1) gets sunrise and sunset. Later Days entries
                // keep whatever addDay gives them.
                if (i == 1) {
                    wInfo.Days.get(i - 1).mSunRise = getSunRiseFormat(daysArray.getJSONObject(i)
                            .getJSONObject("Sun").getString("Rise"));

                    wInfo.Days.get(i - 1).mSunSet = getSunRiseFormat(daysArray.getJSONObject(i)
                            .getJSONObject("Sun").getString("Set"));
                }

                if (needToConvert(TEMP_UNIT)) {
                    // getInt drops any fraction, so 71.6 is stored as "71". The current-day values
                    // read with getString keep the text as it came.
                    wInfo.Days.get(i - 1).mMaxTemp = Integer.toString(daysArray.getJSONObject(i)
                            .getJSONObject("Temperature").getJSONObject("Maximum").getInt("Value"));
                    wInfo.Days.get(i - 1).mMinTemp = Integer.toString(daysArray.getJSONObject(i)
                            .getJSONObject("Temperature").getJSONObject("Minimum").getInt("Value"));
                } else {
                    wInfo.Days.get(i - 1).mMaxTemp = Utils
                            .convertFromFahrenheitToCelsius(
                                    daysArray.getJSONObject(i).getJSONObject("Temperature")
                                            .getJSONObject("Maximum").getString("Value"));
                    wInfo.Days.get(i - 1).mMinTemp = Utils
                            .convertFromFahrenheitToCelsius(
                                    daysArray.getJSONObject(i).getJSONObject("Temperature")
                                            .getJSONObject("Minimum").getString("Value"));
                }

                // makeDateForm turns the ISO date-time into yyyyMMdd.
                wInfo.Days.get(i - 1).mDate = makeDateForm(daysArray.getJSONObject(i).getString("Date"));
                wInfo.Days.get(i - 1).mUrl = getWebLinkURL(daysArray.getJSONObject(i));
                wInfo.Days.get(i - 1).mWeatherText = daysArray.getJSONObject(i).getJSONObject("Day")
                        .getString("IconPhrase");

                wInfo.Days.get(i - 1).mIcon = WeatherIconManager.convertIconFromAWToLG(
                        daysArray.getJSONObject(i).getJSONObject("Day").getString("Icon"));

                // The raw day and night icon codes are kept next to the converted ones.
                wInfo.Days.get(i - 1).mIconRaw = Integer.toString(daysArray.getJSONObject(i)
                        .getJSONObject("Day").getInt("Icon"));

                wInfo.Days.get(i - 1).mDayRainProb = daysArray.getJSONObject(i).getJSONObject("Day")
                        .getString("PrecipitationProbability");
                wInfo.Days.get(i - 1).mDayRainFall = daysArray.getJSONObject(i).getJSONObject("Day")
                        .getJSONObject("TotalLiquid").getString("Value");

                wInfo.Days.get(i - 1).mNightWeatherText = daysArray.getJSONObject(i)
                        .getJSONObject("Night").getString("IconPhrase");

                wInfo.Days.get(i - 1)
                        .mNightIcon = WeatherIconManager.convertIconFromAWToLG(daysArray
                                .getJSONObject(i).getJSONObject("Night").getString("Icon"));

                wInfo.Days.get(i - 1).mNightIconRaw = Integer.toString(daysArray.getJSONObject(i)
                        .getJSONObject("Night").getInt("Icon"));

                wInfo.Days.get(i - 1).mNightRainProb = daysArray.getJSONObject(i)
                        .getJSONObject("Night").getString("PrecipitationProbability");
                wInfo.Days.get(i - 1).mNightRainFall = daysArray.getJSONObject(i)
                        .getJSONObject("Night").getJSONObject("TotalLiquid").getString("Value");
            }
        }
    }

    /**
     * Samples every third entry: i counts stored hours and j = 3 * i indexes the array. With 12
     * entries, indexes 0, 3, 6 and 9 give four Hours. At i = 4, j = 12 meets the break.
     * Hours.get(i) holds only if Hours is empty on entry.
     */
    private void parseHourlyForecast(JSONArray jsonArray, WeatherInfoForDB wInfo)
            throws JSONException {
        int forecastInterval = 3; // Forecast by 3 hours
        for (int i = 0; i < jsonArray.length(); i++) {
            int j = forecastInterval * i;
            // Stops once j reaches the array length, so getJSONObject(j) is never out of range.
            if (j + 1 > jsonArray.length()) { // Prevent OutOfBound
                break;
            }

            if (i == 0) {
                // The current UV fields come from the first hourly entry. They overwrite, or are
                // overwritten by, ID 140 in the KMA indices, depending on parse order.
                wInfo.mCurrentUV = jsonArray.getJSONObject(j).getString("UVIndex");
                wInfo.mCurrentUVText = jsonArray.getJSONObject(j).getString("UVIndexText");
                wInfo.mCurrentUVLink = getWebLinkURL(jsonArray.getJSONObject(j));
                // Uses index i, which equals j (both zero) inside this branch.
                wInfo.mMobileLink = getWebLinkURL(jsonArray.getJSONObject(i));
            }

            // addHour must run before Hours.get(i), because the entry is created here and filled
            // right after.
            wInfo.addHour();
            wInfo.Hours.get(i).mDate = makeDateForm(
                    jsonArray.getJSONObject(j).getString("DateTime"));
            wInfo.Hours.get(i).mTime = makeTimeForm(
                    jsonArray.getJSONObject(j).getString("DateTime"));
            wInfo.Hours.get(i).mIconRaw = jsonArray.getJSONObject(j).getString("WeatherIcon");
            wInfo.Hours.get(i).mIcon = WeatherIconManager
                    .convertIconFromAWToLG(wInfo.Hours.get(i).mIconRaw);
            wInfo.Hours.get(i).mRainProb = jsonArray.getJSONObject(j)
                    .getString("PrecipitationProbability");
            wInfo.Hours.get(i).mRainFall = jsonArray.getJSONObject(j).getJSONObject("TotalLiquid")
                    .getString("Value");
            wInfo.Hours.get(i).mHumidity = jsonArray.getJSONObject(j).getString("RelativeHumidity");
            wInfo.Hours.get(i).mWeatherText = jsonArray.getJSONObject(j).getString("IconPhrase");

            // Like the daily parser, temperatures are used as given when the setting is non-zero
            // and converted from Fahrenheit otherwise.
            if (needToConvert(TEMP_UNIT)) {
                wInfo.Hours.get(i).mTemp = jsonArray.getJSONObject(j).getJSONObject("Temperature")
                        .getString("Value");
            } else {
                wInfo.Hours.get(i).mTemp = Utils
                        .convertFromFahrenheitToCelsius(jsonArray.getJSONObject(j)
                                .getJSONObject("Temperature").getString("Value"));
            }

            // Speeds are used as given when the wind setting is non-zero and converted from miles
            // per hour to m/s otherwise. This differs from parseCityInfo, which converts from
            // km/h.
            if (needToConvert(WIND_UNIT)) {
                wInfo.Hours.get(i).mWindSpeed = jsonArray.getJSONObject(j).getJSONObject("Wind")
                        .getJSONObject("Speed").getString("Value");
            } else {
                wInfo.Hours.get(i).mWindSpeed = Utils
                        .convertFromMilesPerHourToMeterPerSec(jsonArray.getJSONObject(j)
                                .getJSONObject("Wind").getJSONObject("Speed").getString("Value"));
            }

            wInfo.Hours.get(i).mWindDirection = jsonArray.getJSONObject(j).getJSONObject("Wind")
                    .getJSONObject("Direction").getString("Localized");
        }
    }

    /**
     * Appends the partner query parameter to the MobileLink of jsonObj. A missing MobileLink
     * throws JSONException.
     */
    private String getWebLinkURL(JSONObject jsonObj) throws JSONException {
        String mobileLink = jsonObj.getString("MobileLink");
        Uri uri = Uri.parse(mobileLink);
        return uri.buildUpon().appendQueryParameter("partner", "PARTNER_ID_PLACEHOLDER").build().toString();
    }

    /**
     * Takes the five characters after the first "T", turning an ISO time such as
     * yyyy-MM-ddTHH:mm:ss into HH:mm. With no "T", indexOf gives -1 and the first five characters
     * are returned. Only a string too short for the slice falls back to "07:00".
     */
    private String getSunRiseFormat(String origin) {
        String result = "07:00";
        try {
            result = origin.substring(origin.indexOf("T") + 1, origin.indexOf("T") + 6);
        } catch (IndexOutOfBoundsException e) {
            WLog.wh(TAG,
                    "origin = " + origin + ", origin.length = " + origin.length()
                            + ", origin.indexOf('T') = " + origin.indexOf("T"));
            WLog.w(TAG, "IndexOutOfBoundsException : " + e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Keeps the text before the first "T" and removes the dashes, so yyyy-MM-ddT... becomes
     * yyyyMMdd. Null or empty input is returned as is. Input with no "T" makes substring throw and
     * yields "".
     */
    private String makeDateForm(String origin) {
        String result = "";
        if (origin != null && !origin.equalsIgnoreCase("")) {
            try {
                result = origin.substring(0, origin.indexOf("T"));
                result = result.replace("-", "");
            } catch (IndexOutOfBoundsException e) {
                WLog.wh(TAG, "IndexOutOfBoundsException occured ! '" + origin + "'");
                WLog.w(TAG, "IndexOutOfBoundsException : " + e);
                e.printStackTrace();
            }
        } else {
            return origin;
        }

        return result;
    }

    /**
     * Returns the two characters after the first "T", which is the hour HH of an ISO date-time.
     * Null or empty input is returned as is. Input too short for the slice yields "".
     */
    private String makeTimeForm(String origin) {
        String result = "";
        if (origin != null && !origin.equalsIgnoreCase("")) {
            try {
                result = origin.substring(origin.indexOf("T") + 1, origin.indexOf("T") + 3);
            } catch (IndexOutOfBoundsException e) {
                WLog.wh(TAG, "IndexOutOfBoundsException occured ! '" + origin + "'");
                WLog.w(TAG, "IndexOutOfBoundsException : " + e);
                e.printStackTrace();
            }
        } else {
            return origin;
        }

        return result;
    }

    /**
     * Returns true when the chosen unit setting is non-zero. SettingUtils is read on every call,
     * so a setting change can take effect partway through a parse. An unknown selector returns
     * false.
     */
    private boolean needToConvert(int what) {
        boolean result = false;
        switch (what) {
            case TEMP_UNIT:
                if (SettingUtils.getTempUnit(mContext) == 0) {
                    result = false;
                } else {
                    result = true;
                }
                break;
            case WIND_UNIT:
                if (SettingUtils.getWindUnit(mContext) == 0) {
                    result = false;
                } else {
                    result = true;
                }
                break;
            default:
                // Do nothing
        }
        return result;
    }
}
