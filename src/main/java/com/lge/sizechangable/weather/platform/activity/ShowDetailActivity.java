/*
 * Shows every stored weather field for one city as plain text. onResume reads the "index" extra,
 * then getWeatherInfo looks up the city in the provider's city list and loads its full weather
 * record by row ID. The labelled fields, followed by one line per forecast day and one per
 * forecast hour, go into the single status TextView. "No data" is shown when the city or its
 * record cannot be found.
 */
package com.lge.sizechangable.weather.platform.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.lge.sizechangable.weather.platform.R;
import com.lge.sizechangable.weather.platform.dataholder.SimpleCityInfo;
import com.lge.sizechangable.weather.platform.dataholder.WeatherInfoForDB;
import com.lge.sizechangable.weather.platform.provider.WeatherPlatformProviderUtils;

public class ShowDetailActivity extends Activity{
    /**
     * Value of the "index" intent extra, set in onResume before each lookup.
     */
    int mCityIndex = 0;
    
    /**
     * Only inflates the layout; the text is filled in on every resume.
     */
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.show_city);
        super.onCreate(savedInstanceState);
    }
    
    protected void onResume() {
        // The "index" extra is the city's cityIndex, and 0 is used when it is absent. The record
        // is re-read on every resume, so returning to the screen shows current provider data.
        mCityIndex = getIntent().getIntExtra("index", 0);
        getWeatherInfo();
        super.onResume();
    }
    
    private void getWeatherInfo() {
        // A new provider helper is created on each load.
        WeatherPlatformProviderUtils utils = new WeatherPlatformProviderUtils(this);
        // The provider row is read by its _id, so the city's row is found by its cityIndex first.
        SimpleCityInfo city = utils.getCityList().get(Integer.toString(mCityIndex));
        WeatherInfoForDB wInfo = city == null ? null
                : utils.makeWeatherInfoFromProvider(Integer.parseInt(city.mRowId), this);
        
        // Null when no city matches the key, or when makeWeatherInfoFromProvider returns null for
        // its row.
        if(wInfo == null) {
            ((TextView)findViewById(R.id.status_textview)).setText("No data");
        } else {
            // One "label : value" line per field, except that the units, the coordinates, and the
            // GMT offset with its raw value plus DST and day/night share lines; a header then
            // opens the daily section.
            StringBuilder builder = new StringBuilder();
            builder.append( " CP : ").append(wInfo.CPName).append("\n")
                   .append( " createdTime : ").append(wInfo.mCreatedTime).append("\n")
                   .append( " cityName : ").append(wInfo.mCityName).append("(" + wInfo.mCurrentLocation + ")").append("\n")
                   .append( " district : ").append(wInfo.mDistrict).append("\n")
                   .append( " adminArea : ").append(wInfo.mAdminArea).append("\n")
                   .append( " country : ").append(wInfo.mCountry).append("\n")
                   .append( " locationID :").append(wInfo.mLocationID).append("\n")
                   .append( " language : ").append(wInfo.mLanguage).append("\n")
                   .append( " units : ").append(wInfo.mUnitSpeed).append(" & ").append(wInfo.mUnitTemp).append("\n")
                   .append( " lat : ").append(wInfo.mLatitude).append(" lon : ").append(wInfo.mLongitude).append("\n")
                   .append( " GMT : ").append(wInfo.mGMTOffset).append("(").append(wInfo.mGMTOffset_raw).append(")")
                   .append( " DST : ").append(wInfo.mIsDaylightSaving).append(" DayNight : ").append(wInfo.mDayNight).append("\n")
                   .append( " weatherText: ").append(wInfo.mWeatherText).append("\n")
                   .append( " iconNumberFromService :").append(wInfo.mIconNumberFromService).append("\n")
                   .append( " currentTemp : ").append(wInfo.mCurrentTemp).append("\n")
                   .append( " currentRealTemp :").append(wInfo.mCurrentRealTemp).append("\n")
                   .append( " currentWindSpeed : ").append(wInfo.mCurrentWindSpeed).append("\n")
                   .append( " currentWindDirection :").append(wInfo.mCurrentWindDirection).append("\n")
                   .append( " currentHumidity : ").append(wInfo.mCurrentHumidity).append("\n")
                   .append( " currentMax/MinTemp : ").append(wInfo.mCurrentMaxTemp).append("/").append(wInfo.mCurrentMinTemp).append("\n")
                   .append( " currentWebLinkURL : ").append(wInfo.mCurrentWebLinkURL).append("\n")
                   .append( " sunRise : ").append(wInfo.mSunRise).append(", sunSet : ").append(wInfo.mSunSet).append("\n")
                   .append("\n")
                   .append("======  day  =========")
                   .append("\n");
            // One line per forecast day: date, icon with its raw value in brackets, and max/min
            // temperature.
            for(int i=0; i<wInfo.Days.size(); i++) {
                builder.append("day_" + i + " date : " + wInfo.Days.get(i).mDate + " icon : " + wInfo.Days.get(i).mIcon + "(" + wInfo.Days.get(i).mIconRaw + ")"   + " Temp : " + wInfo.Days.get(i).mMaxTemp + "/" + wInfo.Days.get(i).mMinTemp)
                .append("\n");
            }
            builder.append("\n")
                   .append("======  hour  ========")
                   .append("\n");
            // One line per hourly entry in the same shape, with a single temperature instead of
            // max/min.
            for(int i=0; i<wInfo.Hours.size(); i++) {
                builder.append("hour_" + i + " time : " + wInfo.Hours.get(i).mTime + " icon : " + wInfo.Hours.get(i).mIcon + "(" + wInfo.Hours.get(i).mIconRaw + ")"   + " Temp : " + wInfo.Hours.get(i).mTemp)
                .append("\n");
            }
            
            ((TextView)findViewById(R.id.status_textview)).setText(builder);
        }
    }
}
