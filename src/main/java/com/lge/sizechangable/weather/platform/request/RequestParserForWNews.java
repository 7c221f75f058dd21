/*
 * Parses a weather XML feed with SAX and fills a WeatherInfoForDB. startElement records the
 * current section (local, currentConditions, day, hour or units) in upper_tag and, for day and
 * hour, appends a new entry. setSubPosition then records a recognised leaf tag of that section in
 * position. characters collects the element text, and endElement hands the trimmed text to each
 * get* method; only the one whose section and leaf both match stores it, converting temperatures
 * and wind speeds according to the user's unit settings. Day and hour fields always go to the last
 * appended entry, so the day or hour element must open before its leaf fields.
 */
package com.lge.sizechangable.weather.platform.request;

import android.content.Context;

import com.lge.sizechangable.weather.platform.dataholder.WeatherInfoForDB;
import com.lge.sizechangable.weather.platform.util.SettingUtils;
import com.lge.sizechangable.weather.platform.util.Utils;
import com.lge.sizechangable.weather.platform.util.WLog;
import com.lge.sizechangable.weather.platform.util.WeatherIconManager;

import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class RequestParserForWNews extends DefaultHandler implements RequestParser {
    private static final String TAG = "ReqParserWN";
    /**
     * Selector passed to needToConvert to look up the temperature unit setting.
     */
    private final int TEMP_UNIT = 0;
    /**
     * Selector passed to needToConvert to look up the wind unit setting.
     */
    private final int WIND_UNIT = 1;
    private Context mContext = null;
    private WeatherInfoForDB mWeatherInfo = null;
    /**
     * Name of the leaf element whose text endElement should store. It is cleared at every end tag.
     */
    private String position = null;
    /**
     * Text of the current element. SAX may split it over several characters calls.
     */
    private StringBuilder text = new StringBuilder();
    /**
     * The last section element opened. End tags never clear it, so leaf tags that come after a
     * section closes still resolve against it until another section tag opens.
     */
    private String upper_tag = null;
    
    public RequestParserForWNews(Context context) { 
        mContext = context;
    }
    
    @Override
    public void parseData(InputStream fis, WeatherInfoForDB weatherInfo, int parserType) {
        mWeatherInfo = weatherInfo;
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser saxParser = spf.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            xmlReader.setContentHandler(this);
            // Registering this handler as entity resolver routes every external entity lookup
            // through resolveEntity.
            xmlReader.setEntityResolver(this);
            xmlReader.parse(new InputSource(fis));
        } catch (SAXException ex) {
            WLog.e(TAG, "SAXException occured!");
            ex.printStackTrace();
        } catch (Exception exception)  {
            WLog.e(TAG, "Exception occured!");
            exception.printStackTrace();
        }
    }

    // External entities are never loaded; they resolve to empty content.
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Drops text gathered since the last end tag, such as whitespace between siblings, so it
        // cannot prefix this element's value.
        text.setLength(0);
        if ("local".equalsIgnoreCase(qName)) {
            upper_tag = "local";
        } else if ("currentConditions".equalsIgnoreCase(qName)) {
            upper_tag = "currentConditions";
        } else if ("day".equalsIgnoreCase(qName)) {
            upper_tag = "day";
            // Must run before any day leaf is read, because getDay writes to Days.size()-1; with
            // no entry that index would be -1.
            mWeatherInfo.addDay();
        } else if ("hour".equalsIgnoreCase(qName)) {
            upper_tag = "hour";
            // Same reason as addDay above: getHour always writes into the last hour entry.
            mWeatherInfo.addHour();
        } else if ("units".equalsIgnoreCase(qName)) {
            upper_tag = "units";
        }
        // Also runs for the section tag itself. position changes only when qName is a leaf known
        // to the current section; otherwise it keeps the value it already had, which endElement
        // leaves as an empty string.
        setSubPosition(qName);
        super.startElement(uri, localName, qName, attributes);
    }

    private void setSubPosition(String qName) {
        if ("local".equalsIgnoreCase(upper_tag)) {
            proceedLocalTag(qName);
        } else if ("currentConditions".equalsIgnoreCase(upper_tag)) {
            proceedCurrentConditionTag(qName);
        } else if ("day".equalsIgnoreCase(upper_tag)) {
            proceedDayTag(qName);
        } else if ("hour".equalsIgnoreCase(upper_tag)) {
            proceedHourTag(qName);
        } else if ("units".equalsIgnoreCase(upper_tag)) {
            proceedUnitsTag(qName);
        }
    }

    /**
     * Marks the hour-section leaves whose text endElement should hand to getHour.
     */
    private void proceedHourTag(String qName) {
        if ("temperature".equalsIgnoreCase(qName) || "weathertext".equalsIgnoreCase(qName)
                 || "weathericon".equalsIgnoreCase(qName)  || "observationtime".equalsIgnoreCase(qName)
                 || "date".equalsIgnoreCase(qName)  || "precip".equalsIgnoreCase(qName)
                 || "windspeed".equalsIgnoreCase(qName)  || "winddirection".equalsIgnoreCase(qName)
                 || "url".equalsIgnoreCase(qName) || "pop".equalsIgnoreCase(qName)) {
            position = qName;
        }
    }

    /**
     * Marks the location leaves handled by getLocal.
     */
    private void proceedLocalTag(String qName) {
        if ("city".equalsIgnoreCase(qName) || "adminArea".equalsIgnoreCase(qName)
                 || "country".equalsIgnoreCase(qName) || "cityid".equalsIgnoreCase(qName)
                 || "lat".equalsIgnoreCase(qName) || "lon".equalsIgnoreCase(qName)
                 || "obsDaylight".equalsIgnoreCase(qName) || "currentGmtOffset".equalsIgnoreCase(qName)) {
            position = qName;
        }
    }

    /**
     * Marks the current-condition leaves handled by getCurrentCondition and
     * proceedTempInCurrentCondition.
     */
    private void proceedCurrentConditionTag(String qName) {
        if ("url".equalsIgnoreCase(qName) || "temperature".equalsIgnoreCase(qName)
                 || "realfeel".equalsIgnoreCase(qName) || "humidity".equalsIgnoreCase(qName)
                 || "weathertext".equalsIgnoreCase(qName) || "weathericon".equalsIgnoreCase(qName)
                 || "windspeed".equalsIgnoreCase(qName) || "winddirection".equalsIgnoreCase(qName)
                 || "max_temp".equalsIgnoreCase(qName) || "min_temp".equalsIgnoreCase(qName)
                 || "windspeed".equalsIgnoreCase(qName)) {
            position = qName;
        }
    }

    /**
     * Marks the daily-forecast leaves handled by getDay.
     */
    private void proceedDayTag(String qName) {
        if ("txtshort".equalsIgnoreCase(qName) || "weathericon".equalsIgnoreCase(qName)
                 || "hightemperature".equalsIgnoreCase(qName) || "lowtemperature".equalsIgnoreCase(qName)
                 || "url".equalsIgnoreCase(qName) || "obsdate".equalsIgnoreCase(qName)
                 || "sunrise".equalsIgnoreCase(qName) || "sunset".equalsIgnoreCase(qName)) {
            position = qName;
        }
    }

    /**
     * Marks the unit leaves handled by getUnit.
     */
    private void proceedUnitsTag(String qName) {
        if ("temp".equalsIgnoreCase(qName) || "speed".equalsIgnoreCase(qName)) {
            position = qName;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        // The whole text of the element, however many characters calls brought it.
        String extract = text.toString().trim();
        // Each getter first checks upper_tag, so at most one of these five stores the text.
        getUnit(extract);
        getLocal(extract);
        getCurrentCondition(extract);
        getDay(extract);
        getHour(extract);
        // Without this reset a closing parent would store its own text under the last leaf name.
        // For example, in <hour><temperature>20</temperature></hour>, at </hour> position would
        // still be temperature, and the empty trimmed text would overwrite mTemp.
        position = "";
        text.setLength(0);
        super.endElement(uri, localName, qName);
    }

    @Override
    public void characters(char ch[], int start, int length) throws SAXException, NumberFormatException {
        // Appends each chunk; only endElement reads the joined result.
        text.append(ch, start, length);
        super.characters(ch, start, length);
    }

    /**
     * Routes the text of an hour leaf into the last hour entry, converting temperature and wind
     * speed where the settings ask for it.
     */
    private void getHour(String extract) throws NumberFormatException {
        if ("hour".equalsIgnoreCase(upper_tag)) {
            if ("temperature".equalsIgnoreCase(position)) {
                proceedTempInHour(extract);
            } else if ("weathertext".equalsIgnoreCase(position)) {
                mWeatherInfo.Hours.get(mWeatherInfo.Hours.size()-1).mWeatherText = extract;
            } else if ("weathericon".equalsIgnoreCase(position)) {
                mWeatherInfo.Hours.get(mWeatherInfo.Hours.size()-1).mIcon = WeatherIconManager.convertIconFromWNToLG(extract);
                mWeatherInfo.Hours.get(mWeatherInfo.Hours.size()-1).mIconRaw = extract;
            } else if ("pop".equalsIgnoreCase(position)) {
                mWeatherInfo.Hours.get(mWeatherInfo.Hours.size()-1).mRainProb = extract;
            } else if ("observationtime".equalsIgnoreCase(position)) {
                // Keeps only the hour before the colon as an unpadded number, so 14:00 gives "14"
                // and 09:30 gives "9". Text without a colon makes substring throw; the exception
                // leaves endElement and ends the parse in parseData's catch.
                int hour = Integer.parseInt(extract.substring(0, extract.indexOf(":")));
                mWeatherInfo.Hours.get(mWeatherInfo.Hours.size()-1).mTime = Integer.toString(hour);
            } else if ("date".equalsIgnoreCase(position)) {
                mWeatherInfo.Hours.get(mWeatherInfo.Hours.size()-1).mDate = extract;
            } else if ("precip".equalsIgnoreCase(position)) {
                mWeatherInfo.Hours.get(mWeatherInfo.Hours.size()-1).mRainFall = extract;
            } else if ("windspeed".equalsIgnoreCase(position)) {
                proceedWindInHour(extract);
            } else if ("winddirection".equalsIgnoreCase(position)) {
                mWeatherInfo.Hours.get(mWeatherInfo.Hours.size()-1).mWindDirection = extract;
            }
        }
    }

    private void proceedTempInHour(String extract) throws NumberFormatException {
        // Converts from Celsius when the temperature setting is not 0; otherwise the feed value is
        // kept as is.
        if (needToConvert(TEMP_UNIT)) {
            mWeatherInfo.Hours.get(mWeatherInfo.Hours.size()-1).mTemp = Utils.convertFromCelsiusToFahrenheit(extract);
        } else {
            mWeatherInfo.Hours.get(mWeatherInfo.Hours.size()-1).mTemp = extract;
        }
    }

    private void proceedWindInHour(String extract) throws NumberFormatException {
        // The feed wind speed is treated as km/h either way: it becomes miles per hour when the
        // wind setting is not 0, otherwise metres per second.
        if (needToConvert(WIND_UNIT)) {
            mWeatherInfo.Hours.get(mWeatherInfo.Hours.size()-1).mWindSpeed = Utils.converFromKMeterPerHourToMilePerHour(extract);
        } else {
            mWeatherInfo.Hours.get(mWeatherInfo.Hours.size()-1).mWindSpeed = Utils.converFromKMeterPerHourToMeterPerSec(extract);
        }
    }

    /**
     * Routes the text of a day leaf into the last day entry; sunrise and sunset are also copied to
     * the holder for the first day.
     */
    private void getDay(String extract) throws NumberFormatException {
        if ("day".equalsIgnoreCase(upper_tag)) {
            if ("txtshort".equalsIgnoreCase(position)) {
                mWeatherInfo.Days.get(mWeatherInfo.Days.size()-1).mWeatherText = extract;
            } else if ("sunrise".equalsIgnoreCase(position)) {
                mWeatherInfo.Days.get(mWeatherInfo.Days.size()-1).mSunRise = extract;
                // Only the first day's sunrise also becomes the holder's current sunrise.
                setCurrentSunRise(extract);
            } else if ("sunset".equalsIgnoreCase(position)) {
                mWeatherInfo.Days.get(mWeatherInfo.Days.size()-1).mSunSet = extract;
                setCurrentSunSet(extract);
            } else if ("url".equalsIgnoreCase(position)) {
                mWeatherInfo.Days.get(mWeatherInfo.Days.size()-1).mUrl = extract;
            } else if ("obsdate".equalsIgnoreCase(position)) {
                mWeatherInfo.Days.get(mWeatherInfo.Days.size()-1).mDate = formObsDate(extract);
            } else if ("weathericon".equalsIgnoreCase(position)) {
                mWeatherInfo.Days.get(mWeatherInfo.Days.size()-1).mIcon = WeatherIconManager.convertIconFromWNToLG(extract);
                mWeatherInfo.Days.get(mWeatherInfo.Days.size()-1).mIconRaw = extract;
            } else if ("hightemperature".equalsIgnoreCase(position)) {
                proceedHighTempInDay(extract);
            } else if ("lowtemperature".equalsIgnoreCase(position)) {
                proceedLowTempInDay(extract);
            }
        }
    }

    private void setCurrentSunRise(String extract) {
        // Days.size()-1 == 0 holds only while the first day entry is being filled.
        if ((mWeatherInfo.Days.size()-1) == 0) {
            mWeatherInfo.mSunRise = extract;
        }
    }

    private void setCurrentSunSet(String extract) {
        if ((mWeatherInfo.Days.size()-1) == 0) {
            mWeatherInfo.mSunSet = extract;
        }
    }

    private void proceedHighTempInDay(String extract) throws NumberFormatException {
        if (needToConvert(TEMP_UNIT)) {
            mWeatherInfo.Days.get(mWeatherInfo.Days.size()-1).mMaxTemp = Utils.convertFromCelsiusToFahrenheit(extract);
        } else {
            mWeatherInfo.Days.get(mWeatherInfo.Days.size()-1).mMaxTemp = extract;
        }
    }

    private void proceedLowTempInDay(String extract) throws NumberFormatException {
        if (needToConvert(TEMP_UNIT)) {
            mWeatherInfo.Days.get(mWeatherInfo.Days.size()-1).mMinTemp = Utils.convertFromCelsiusToFahrenheit(extract);
        } else {
            mWeatherInfo.Days.get(mWeatherInfo.Days.size()-1).mMinTemp = extract;
        }
    }

    /**
     * Stores current-condition leaves on the holder itself; any leaf not named here falls through
     * to the temperature handler.
     */
    private void getCurrentCondition(String extract) throws NumberFormatException {
        if ("currentConditions".equalsIgnoreCase(upper_tag)) {
            if ("weathertext".equalsIgnoreCase(position)) {
                mWeatherInfo.mWeatherText = extract;
            } else if ("weathericon".equalsIgnoreCase(position)) {
                mWeatherInfo.mIconNumberFromCP = extract;
                mWeatherInfo.mIconNumberFromService = WeatherIconManager.convertIconFromWNToLG(mWeatherInfo.mIconNumberFromCP);
            } else if ("windspeed".equalsIgnoreCase(position)) { 
                if (needToConvert(WIND_UNIT)) {
                    mWeatherInfo.mCurrentWindSpeed = Utils.converFromKMeterPerHourToMilePerHour(extract);
                    // Overwrites any speed unit taken from the units section, so the stored unit
                    // matches the converted value.
                    mWeatherInfo.mUnitSpeed = "mi/h";
                } else {
                    mWeatherInfo.mCurrentWindSpeed = Utils.converFromKMeterPerHourToMeterPerSec(extract);
                    mWeatherInfo.mUnitSpeed = "m/s";
                }
            } else if ("winddirection".equalsIgnoreCase(position)) {
                mWeatherInfo.mCurrentWindDirection = extract;
            } else if ("humidity".equalsIgnoreCase(position)) {
                mWeatherInfo.mCurrentHumidity = extract;
            } else if ("url".equalsIgnoreCase(position)) {
                mWeatherInfo.mCurrentWebLinkURL = extract;
            } else {
                // Also reached for leaves the temperature handler ignores, in which case nothing
                // is stored.
                proceedTempInCurrentCondition(extract);
            }
        }
    }

    private void proceedTempInCurrentCondition(String extract) throws NumberFormatException {
        if ("max_temp".equalsIgnoreCase(position)) {
            if (needToConvert(TEMP_UNIT)) {
                mWeatherInfo.mCurrentMaxTemp = Utils.convertFromCelsiusToFahrenheit(extract);
            } else {
                mWeatherInfo.mCurrentMaxTemp = extract;
            }
        } else if ("min_temp".equalsIgnoreCase(position)) {
            if (needToConvert(TEMP_UNIT)) {
                mWeatherInfo.mCurrentMinTemp = Utils.convertFromCelsiusToFahrenheit(extract);
            } else {
                mWeatherInfo.mCurrentMinTemp = extract;
            }
        } else if ("temperature".equalsIgnoreCase(position)) {
            if (needToConvert(TEMP_UNIT)) {
                mWeatherInfo.mCurrentTemp = Utils.convertFromCelsiusToFahrenheit(extract);
                // Like the wind unit above, this overrides the units-section value to match the
                // converted temperature.
                mWeatherInfo.mUnitTemp = "F";
            } else {
                mWeatherInfo.mCurrentTemp = extract;
                mWeatherInfo.mUnitTemp = "C";
            }
        } else if ("realfeel".equalsIgnoreCase(position)) {
            if (needToConvert(TEMP_UNIT)) {
                mWeatherInfo.mCurrentRealTemp = Utils.convertFromCelsiusToFahrenheit(extract);
            } else {
                mWeatherInfo.mCurrentRealTemp = extract;
            }
        }
    }

    /**
     * Stores the location leaves on the holder.
     */
    private void getLocal(String extract) throws NumberFormatException {
        if ("local".equalsIgnoreCase(upper_tag)) {
            if ("cityid".equalsIgnoreCase(position)) {
                mWeatherInfo.mLocationID = extract;
            } else if ("lon".equalsIgnoreCase(position)) {
                mWeatherInfo.mLongitude = extract;
            } else if ("lat".equalsIgnoreCase(position)) {
                mWeatherInfo.mLatitude = extract;
            } else if ("city".equalsIgnoreCase(position)) {
                mWeatherInfo.mCityName = extract;
                // The city text fills both the city name and the district.
                mWeatherInfo.mDistrict = extract;
            } else if ("adminArea".equalsIgnoreCase(position)) {
                mWeatherInfo.mAdminArea = extract;
            } else if ("country".equalsIgnoreCase(position)) {
                mWeatherInfo.mCountry = extract;
            } else if ("currentGmtOffset".equalsIgnoreCase(position)) {
                // Keeps both the decimal-hour form and the feed's original text.
                mWeatherInfo.mGMTOffset = convertGMTOffsetFromWN(extract);
                mWeatherInfo.mGMTOffset_raw = extract;
            } else if ("obsDaylight".equalsIgnoreCase(position)) {
                mWeatherInfo.mIsDaylightSaving = extract;
            }
        }
    }

    /**
     * Takes the unit strings verbatim. A later current temperature or wind speed in
     * currentConditions replaces them with the unit that matches the conversion.
     */
    private void getUnit(String extract) {
        if ("units".equalsIgnoreCase(upper_tag)) {
            if ("temp".equalsIgnoreCase(position)) {
                mWeatherInfo.mUnitTemp = extract;
            } else if ("speed".equalsIgnoreCase(position)) {
                mWeatherInfo.mUnitSpeed = extract;
            }
        }
    }

    /**
     * Turns a month/day/year text into year+month+day, padding one-digit months and days with a
     * zero, so 3/7/yyyy becomes yyyy0307. Text with no slash throws inside the try and returns the
     * defaults, 00000000. With only one slash, the month is set but the padding is skipped and the
     * year stays 0000.
     */
    private String formObsDate(String raw) {
        String year = "0000";
        String month = "00";
        String date = "00";
        String divider = "/";
        try {
            if (raw != null) {
                month = raw.substring(0, raw.indexOf(divider));
                raw = raw.substring(raw.indexOf(divider) + 1);
                date = raw.substring(0, raw.indexOf(divider));
                year = raw.substring(raw.indexOf(divider) + 1);
            } 
            if (month.length() == 1) {
                month = "0" + month;  
            }
            if (date.length() == 1) {
                date = "0" + date;  
            }
        } catch (IndexOutOfBoundsException ie) {
            WLog.w(TAG, "IndexOutOfBoundsException occured !! : " + ie);
            ie.printStackTrace();
        }
        return year + month + date;
    }

    /**
     * A setting of 0 means no conversion; any other value means convert. An unknown selector never
     * converts.
     */
    private boolean needToConvert(int what) {
        boolean convert = true;
        switch (what) {
            case TEMP_UNIT:
                if (SettingUtils.getTempUnit(mContext) == 0) {
                    convert = false;
                }
                break;
            case WIND_UNIT:
                if (SettingUtils.getWindUnit(mContext) == 0) {
                    convert = false;
                }
                break;
            default:
                convert = false;
                break;
        }
        return convert;
    }

    /**
     * Turns an h:mm offset into decimal hours as a string. For example, -5:30 sets the sign to -1,
     * splits 5 and 30, maps 30 to .5, parses 5.5 and returns -5.5. A bare 9 returns 9.0.
     */
    private String convertGMTOffsetFromWN(String offset) {
        String hour = "0";
        String min = "0";
        String formOffset = null;
        double sign = 1.0;

        // A minus sign anywhere in the text makes the whole result negative.
        if (offset.contains("-")) {
            sign = -1.0;
        }

        offset = offset.replace("-", "");

        if (!offset.contains(":")) {
            hour = offset;
        } else {
            try {
                hour = offset.split(":")[0];
                min = offset.split(":")[1];
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        
        if ("15".equalsIgnoreCase(min)) {
            min = ".25";
        } else if ("30".equalsIgnoreCase(min)) {
            min = ".5";
        } else if ("45".equalsIgnoreCase(min)) {
            min = ".75";
        } else {
            // Minute values other than 15, 30 and 45 are appended as digits, not as fractions of
            // an hour, so 20 gives .20 and an empty minute part gives a bare dot.
            min = "." + min;
        }

        formOffset = hour + min;

        double result = 0.0;

        try {
            // Unparseable text leaves the result at 0.0, which is returned as "0.0".
            result = sign*Double.parseDouble(formOffset);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        
        return Double.toString(result);
    }
}
