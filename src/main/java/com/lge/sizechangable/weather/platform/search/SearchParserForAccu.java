package com.lge.sizechangable.weather.platform.search;

import com.lge.sizechangable.weather.platform.dataholder.SimpleCityInfo;
import com.lge.sizechangable.weather.platform.util.Utils;
import com.lge.sizechangable.weather.platform.util.WLog;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Parse data of Accu weather for search
 */
public class SearchParserForAccu implements SearchParser {
    /** TAG */
    private static final String TAG = "SearchParser";
    /** WeatherInfo client reference */
    private ArrayList<SimpleCityInfo> mWeatherInfoList = null;
    private SimpleCityInfo mCityInfo = null;

    /**
     * Adds one SimpleCityInfo per JSON object: one per element for a top-level array, one for a
     * single object. Any other top-level value adds nothing. On a JSONException, entries parsed
     * whole so far stay in the list, and the one whose parse threw is dropped.
     */
    @Override
    public void parseData(InputStream fis,
                          ArrayList<SimpleCityInfo> weatherInfoList, int type) {
        mWeatherInfoList = weatherInfoList;
        String string_data = Utils.getStringFromStream(fis);
        try {
            JSONTokener tokener = new JSONTokener(string_data);
            Object object = tokener.nextValue();

            if (object instanceof JSONArray) {
                JSONArray array = (JSONArray) (object);

                for (int i = 0; i < array.length(); ++i) {
                    // The entry is added to the list before it is filled; an object whose parse
                    // throws is taken out again in the catch below.
                    checkCityInfoObject();
                    parseJsonObject(array.getJSONObject(i), mCityInfo);
                }
                WLog.d(TAG, " mCityInfo length = " + mWeatherInfoList.size());
            } else if (object instanceof JSONObject) {
                WLog.d(TAG, " json object ");
                checkCityInfoObject();
                parseJsonObject((JSONObject) object, mCityInfo);
            }
        } catch (JSONException e) {
            WLog.e(TAG, "JSONException occurs!");
            e.printStackTrace();
            if (mWeatherInfoList != null) {
                mWeatherInfoList.remove(mCityInfo);
            }
        }
    }

    /**
     * With a null list, no entry is created and mCityInfo keeps its previous value.
     */
    private void checkCityInfoObject() {
        if (mWeatherInfoList != null) {
            mCityInfo = new SimpleCityInfo();
            mWeatherInfoList.add(mCityInfo);
        }
    }

    private void parseJsonObject(JSONObject object, SimpleCityInfo cityInfo) throws JSONException {
        String type = object.getString("Type");
        JSONArray objectArray = null;

        // Only "City" keys go through convertLocationID. Other types keep the Key exactly as
        // given.
        if (type.equalsIgnoreCase("City")) {
            cityInfo.mLocationID = convertLocationID(object.getString("Key"));
        } else {
            cityInfo.mLocationID = object.getString("Key");
        }

        // City name and district both come from the same top-level name.
        cityInfo.mCityName = getValidName(object);
        cityInfo.mDistrict = getValidName(object);
        cityInfo.mAdminArea = getValidName(object.getJSONObject("AdministrativeArea"));
        cityInfo.mCountry = getValidName(object.getJSONObject("Country"));

        // isNull is true for both a missing key and a JSON null. Only the first supplemental area
        // is used.
        if (!object.isNull("SupplementalAdminAreas")) {
            objectArray = object.getJSONArray("SupplementalAdminAreas");
        }

        if (objectArray != null && objectArray.length() > 0) {
            cityInfo.mSupplementalAdminAreas = getValidName(objectArray.getJSONObject(0));
            WLog.d(TAG, "mSupplementalAdminAreas =" + cityInfo.mSupplementalAdminAreas);
        }
    }

    /**
     * Falls back to EnglishName when LocalizedName is "NA" in any case, or empty. A missing
     * LocalizedName throws instead of falling back. A missing EnglishName gives "".
     */
    private String getValidName(JSONObject obj) throws JSONException {
        String name = obj.getString("LocalizedName");
        if (name == null || name.equalsIgnoreCase("NA") || name.equalsIgnoreCase("")) {
            try {
                name = obj.getString("EnglishName");
            } catch (JSONException e) {
                name = "";
                WLog.w(TAG, "English name field is not exist.");
                e.printStackTrace();
            }
        }

        return name;
    }

    /**
     * A null key gives "NA". For example, "X-12345_ko" becomes "12345".
     */
    private String convertLocationID(String key) {
        String result;
        if (key == null) {
            result = "NA";
        } else {
            result = key;
            // The prefix is cut first, then the tail after the first '_' in what remains.
            if (result.contains("-")) { //drop the prefix before '-'.
                result = result.substring(result.indexOf("-") + 1);
            }
            if (result.contains("_")) { //remove locale in locationID.
                result = result.substring(0, result.indexOf("_"));
            }
        }
        return result;
    }
}
