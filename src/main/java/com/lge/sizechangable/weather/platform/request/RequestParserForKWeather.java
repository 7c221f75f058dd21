/*
 * Fills a WeatherInfoForDB from an XML weather response by acting as a SAX handler that parseData
 * drives. startElement records which expected tag is open (mPosition) and, for detail parses,
 * which section encloses it (mUpper_tag: today_data, a dayN or an hourN), adding a day or hour
 * entry whenever such a section opens. characters gathers the element text, and endElement passes
 * the trimmed text to the location and detail writers, which store it in the field matching
 * mPosition and then clear mPosition. Temperatures and wind speeds are converted by reading the
 * unit settings for each value, and icon codes become display text through a static map built on
 * first use.
 */
package com.lge.sizechangable.weather.platform.request;

import android.annotation.SuppressLint;
import android.content.Context;

import com.lge.sizechangable.weather.platform.R;
import com.lge.sizechangable.weather.platform.dataholder.WeatherInfoForDB;
import com.lge.sizechangable.weather.platform.util.SettingUtils;
import com.lge.sizechangable.weather.platform.util.Utils;
import com.lge.sizechangable.weather.platform.util.WLog;
import com.lge.sizechangable.weather.platform.util.WeatherIconManager;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * All parse state lives in instance fields that the SAX callbacks share, so one instance handles
 * one parseData call at a time.
 */
public class RequestParserForKWeather extends DefaultHandler implements
		RequestParser {

	/**
	 * Init variables
	 */
	private static final String TAG = "ReqParserKW";
	/**
	 * Used to read the unit settings, to resolve string resources and to format wind directions.
	 */
	private Context mContext = null;

	/**
	 * Target of every write; parseData replaces it before parsing starts, and all writers assume
	 * it is set.
	 */
	private WeatherInfoForDB mWeatherInfo = null;

	/**
	 * Name of the expected tag whose text endElement is waiting for; endElement resets it to ""
	 * after every element, and it is null only before the first start tag.
	 */
	private String mPosition = null;
	/**
	 * Set when today_data, a dayN or an hourN opens and never cleared, so tags after a section
	 * closes are still routed by the last section seen.
	 */
	private String mUpper_tag = null;
	/**
	 * Text of the current element. SAX may split it over several characters() calls.
	 */
	private StringBuilder mText = new StringBuilder();
	/**
	 * Builds yyyy+mm+dd across the year, mon and day elements of one day section; setDateData
	 * empties it after storing day.
	 */
	private String mDate = "";

	/**
	 * Selectors for needToConvert, one per settings lookup.
	 */
	private final int TEMP_UNIT = 0;
	private final int WIND_UNIT = 1;

	/** For convert icon */
	private static HashMap<String, Integer> sKWIconToWText = null;
	
	/** For Parsing Type */
	private int mParseType = 0;
	/**
	 * Only 1000, 2000 and 3000 have branches in startElement and endElement; any other value logs
	 * an error at every start tag and stores nothing.
	 */
	public static final int TYPE_GET_LOCATION_ID = 1000;
	public static final int TYPE_GET_DETAIL_INFO = 2000;
	public static final int TYPE_GET_INFOS_BY_ID = 3000;
	public static final int TYPE_GET_SEARCH_LIST = 4000;
	
	/** Flag for getting to get srch_pt (The case of getting cities) */
	private boolean mAlreadyGetFirstCityInfo = false;


	// 15 hour tag
	public final static ArrayList<String> HOURS;
	static {
		// Builds the 15 names hour0..hour14; contains() matches them case-sensitively, unlike the
		// equalsIgnoreCase checks used for every other tag.
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i <= 14; i++) {
			list.add("hour" + i);
		}

		HOURS = list;
	}

	// 7 day tag
	public final static ArrayList<String> DAYS;
	static {
		// Builds the 7 names day0..day6, also matched case-sensitively through contains().
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i <= 6; i++) {
			list.add("day" + i);
		}

		DAYS = list;
	}

	public RequestParserForKWeather(Context context) {
		mContext = context;
	}

	@Override
	public void parseData(InputStream fis, WeatherInfoForDB weatherInfo, int parserType) {
		// The target and type are kept in fields so the SAX callbacks triggered by parse() can
		// reach them.
		mWeatherInfo = weatherInfo;
		mParseType = parserType;
		// Reset so that each location-ID parse takes the first srch_pt of its own document again.
		mAlreadyGetFirstCityInfo = false;

		try {
			// Create SAXParserFactory using newInstance() method
			SAXParserFactory spf = SAXParserFactory.newInstance();

			// Get new SAXParser using SAXParseFactory
			SAXParser saxParser = spf.newSAXParser();

			// Get XMLReader object from SAXParser
			XMLReader xmlReader = saxParser.getXMLReader();

			// Never resolve external entities
			xmlReader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// Every external entity resolves to empty content, so the parse never reads
					// outside the given stream.
					return new InputSource(new StringReader(""));
				}
			});

			// Set ContentHandler from xmlReader
			xmlReader.setContentHandler(this);

			// Read xml file via xmlReader
			xmlReader.parse(new InputSource(fis));
		} catch (SAXException ex) {
			// Errors are logged and swallowed, so the caller gets no exception and weatherInfo
			// keeps whatever was written before the failure.
			WLog.e(TAG, "SAXException occured!");
			ex.printStackTrace();
		} catch (NumberFormatException nfe) {
			WLog.e(TAG, "NumberFormatException occured!");
			nfe.printStackTrace();
		} catch (Exception exception) {
			WLog.e(TAG, "Exception occured!");
			exception.printStackTrace();
		}

	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Cleared at every start tag, so any text a parent holds before a child element never
		// reaches endElement.
		mText.setLength(0);
		switch (mParseType) {
		// Before the first srch_pt closes, start tags set location positions; afterwards the
		// method returns early and super.startElement is skipped.
		case TYPE_GET_LOCATION_ID: // 1000
			// After the first srch_pt has closed, start tags no longer set mPosition. Only the
			// first city's location fields get filled, even though endElement keeps calling
			// parseLocationInfos.
			if (mAlreadyGetFirstCityInfo == false) processOfLocationInfo(qName);
			else return;
			break;
		// Location and detail tags are both tracked here; the two tag lists share no names, so at
		// most one of the two calls sets mPosition.
		case TYPE_GET_DETAIL_INFO: // 2000 : weather query
		case TYPE_GET_INFOS_BY_ID: // 3000
			// Scanning tags in XML file and go to parse
			processOfLocationInfo(qName);
			processOfDetailInfo(qName);
			break;
		default:
			WLog.e(TAG, "Unknown parser type at KWeather!");
			break;
		}
		
		super.startElement(uri, localName, qName, attributes);
	}
	
	/**
	 *  Parsing weather information
	 */
	private void processOfDetailInfo(String qName) {
		
		// Check superior node
		if ("today_data".equalsIgnoreCase(qName) || DAYS.contains(qName) || HOURS.contains(qName)) {
			// Recorded before setPositionInDetailInfo so that the section tag itself routes the
			// tags that follow it.
			mUpper_tag = qName;
		}
		
		if ("today_data".equalsIgnoreCase(qName)) {
			mWeatherInfo.CPName = Utils.WeatherCP.WEATHER_CP_KWN.getCPName();
		} else if (DAYS.contains(qName)) {
			// addDay and addHour append an entry, and the weekly and hourly writers fill only the
			// last entry, so each section's values land in the entry its own start tag created.
			mWeatherInfo.addDay();
		} else if (HOURS.contains(qName)) {
			mWeatherInfo.addHour();
		}

		setPositionInDetailInfo(qName);
		
	}

	/**
	 * Set position (tag) in Detail Information
	 * 
	 * @param qName
	 */
	private void setPositionInDetailInfo(String qName) {
		// The same tag name is accepted or ignored depending on the section, e.g. temp is listed
		// for today_data and hourN but not for dayN, so a temp inside a day section stores
		// nothing.
		if ("today_data".equalsIgnoreCase(mUpper_tag)) { // today
			// check position(tag)
			if ("currentGmtOffset".equalsIgnoreCase(qName)
					|| "sprec".equalsIgnoreCase(qName)
					|| "prec".equalsIgnoreCase(qName)
					|| "wx".equalsIgnoreCase(qName)
					|| "temp".equalsIgnoreCase(qName)
					|| "maxt".equalsIgnoreCase(qName)
					|| "mint".equalsIgnoreCase(qName)
					|| "sens_temp".equalsIgnoreCase(qName)
					|| "wdir".equalsIgnoreCase(qName)
					|| "wspd".equalsIgnoreCase(qName)
					|| "humi".equalsIgnoreCase(qName)
					|| "pm10".equalsIgnoreCase(qName)
					|| "date".equalsIgnoreCase(qName)
					|| "sunset".equalsIgnoreCase(qName)
					|| "sunrise".equalsIgnoreCase(qName)
					|| "url".equalsIgnoreCase(qName)
					|| "pop".equalsIgnoreCase(qName)
					|| "prep".equalsIgnoreCase(qName)
					|| "press".equalsIgnoreCase(qName)
					|| "daynight".equalsIgnoreCase(qName)) {
				mPosition = qName;
			}
		} else if (DAYS.contains(mUpper_tag)) { // week
			// check position(tag)
			if ("wx".equalsIgnoreCase(qName) 
					|| "year".equalsIgnoreCase(qName)
					|| "mon".equalsIgnoreCase(qName)
					|| "day".equalsIgnoreCase(qName)
					|| "maxt".equalsIgnoreCase(qName)
					|| "mint".equalsIgnoreCase(qName)) {
				mPosition = qName;
			}
		} else if (HOURS.contains(mUpper_tag)) { // hour

			// check position(tag)
			if ("wx".equalsIgnoreCase(qName)
					|| "date".equalsIgnoreCase(qName)
					|| "hour".equalsIgnoreCase(qName)
					|| "wdir".equalsIgnoreCase(qName)
					|| "wspd".equalsIgnoreCase(qName)
					|| "prec".equalsIgnoreCase(qName)
					|| "pop".equalsIgnoreCase(qName)
					|| "humi".equalsIgnoreCase(qName)
					|| "temp".equalsIgnoreCase(qName)) {
				mPosition = qName;
			}
		}
	}

	/**
	 * Set Position (Tag) in Location Information
	 * 
	 * @param qName
	 */
	private void processOfLocationInfo(String qName) {
		
		// check position(tag)
		if ("region_id".equalsIgnoreCase(qName) 
				|| "country_ko".equalsIgnoreCase(qName)
				|| "state_ko".equalsIgnoreCase(qName)
				|| "city_ko".equalsIgnoreCase(qName)
				|| "dong_ko".equalsIgnoreCase(qName)
				|| "country_en".equalsIgnoreCase(qName)
				|| "state_en".equalsIgnoreCase(qName)
				|| "city_en".equalsIgnoreCase(qName)
				|| "dong_en".equalsIgnoreCase(qName)
				|| "lon".equalsIgnoreCase(qName)
				|| "lat".equalsIgnoreCase(qName)) {
			mPosition = qName;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException, NumberFormatException {
		// Taken before mPosition is cleared; an expected element with no text stores "".
		String word = mText.toString().trim();
		
		switch (mParseType) {
		case TYPE_GET_LOCATION_ID: // 1000
			parseLocationInfos(word);
			break;
		case TYPE_GET_DETAIL_INFO: // 2000
		case TYPE_GET_INFOS_BY_ID: // 3000
			// Parsing Xml data and store it into weather information
			parseLocationInfos(word);
			parseDetailInfos(word);
			break;
		default:
			break;
		}
		
		// Cleared at every end tag, so a value is stored only in the field whose listed start tag
		// opened the element. Whitespace between later tags then matches no field. A listed
		// element that is empty stores "".
		mPosition = "";// after get tag's value, initialize with empty String
		mText.setLength(0);

		switch (mParseType) {
		case TYPE_GET_LOCATION_ID: // 1000
			// Set only at the close of the first srch_pt, which stops startElement from setting
			// positions for later cities.
			if ("srch_pt".equalsIgnoreCase(qName)) {
				mAlreadyGetFirstCityInfo = true;
			}
			break;
		default: // 2000, 3000
			break;
		}

		// Set CURRENT sunset and sunrise
		if ("today_data".equalsIgnoreCase(qName)) {
			// Runs once the today section closes, after sunrise and sunset have been read from it.
			setCurrentSunSetAndSunRise();
		}

		super.endElement(uri, localName, qName);
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException, NumberFormatException {
		// Only gathered here; endElement stores the whole text.
		mText.append(ch, start, length);

		super.characters(ch, start, length);
	}

	/**
	 * Chooses today, weekly or hourly handling by the last section tag seen.
	 */
	private void parseDetailInfos(String extract) throws NumberFormatException {
		// Today data
		if ("today_data".equalsIgnoreCase(mUpper_tag)) {
			parseTodayData(extract);
		} 
		// Week data (store each data for 7days)
		else if (DAYS.contains(mUpper_tag)) {
			parseWeeklyData(extract);
		} 
		// Hourly data (store each data for 15 hours)
		else if (HOURS.contains(mUpper_tag)) {
			parseHourlyData(extract);
		}
	}

	private void parseHourlyData(String extract) throws NumberFormatException {
		// Find out current index in Hours array
		int index = mWeatherInfo.Hours.size() - 1;
		if (index >= 0) {
			// Date data
			if ("date".equalsIgnoreCase(mPosition)) {
				mWeatherInfo.Hours.get(index).mDate = extract;
			// Hour data
			} else if ("hour".equalsIgnoreCase(mPosition)) {
				mWeatherInfo.Hours.get(index).mTime = extract;
			// Icon number
			} else if ("wx".equalsIgnoreCase(mPosition)) {
				mWeatherInfo.Hours.get(index).mIcon = WeatherIconManager.convertIconFromKWToLG(extract);
				mWeatherInfo.Hours.get(index).mIconRaw = extract;
				mWeatherInfo.Hours.get(index).mWeatherText = convertKWIconToWeatherText(mContext, extract);
			// Probability of precipitation
			} else if ("pop".equalsIgnoreCase(mPosition)) {
				mWeatherInfo.Hours.get(index).mRainProb = extract;
			// Rain fall
			} else if ("prec".equalsIgnoreCase(mPosition)) {
				mWeatherInfo.Hours.get(index).mRainFall = extract;
			// Humidity
			} else if ("humi".equalsIgnoreCase(mPosition)) {
				mWeatherInfo.Hours.get(index).mHumidity = extract;
				
			// Temperature in Hour
			} else {
				// Reached for every other position; both helpers check mPosition themselves, so
				// only temp, wdir and wspd write anything.
				parseTempInHourData(index, extract);
				// Wind in Hour 
				parseWindInHourData(index, extract);
			}
		}
	}

	private void parseWindInHourData(int index, String extract) throws NumberFormatException {
		if ("wdir".equalsIgnoreCase(mPosition)) {
			mWeatherInfo.Hours.get(index).mWindDirection = Utils.getProperWindDirection(mContext, extract);
		} else if ("wspd".equalsIgnoreCase(mPosition)) {
			// A non-zero wind setting converts m/s to km/h and then to mi/h; zero keeps the raw
			// value, and no unit string is stored for hourly entries.
			if (needToConvert(WIND_UNIT)) {
				// Convert Speed m/s to km/h to mile/h
				mWeatherInfo.Hours.get(index).mWindSpeed = Utils.converFromKMeterPerHourToMilePerHour(Utils.converFromMeterPerSecToKMeterPerHour(extract));
			// K Weather default: meter/sec
			} else {
				mWeatherInfo.Hours.get(index).mWindSpeed = extract;
			}
		}
		
	}

	private void parseTempInHourData(int index, String extract) throws NumberFormatException {
		if ("temp".equalsIgnoreCase(mPosition)) {
			if (needToConvert(TEMP_UNIT)) {// F
				// Hourly temperatures follow the same setting as today's values, with Celsius as
				// the raw form.
				mWeatherInfo.Hours.get(index).mTemp = Utils.convertFromCelsiusToFahrenheit(extract);
			} else {// C
				mWeatherInfo.Hours.get(index).mTemp = extract;
			}
		}
	}

	private void parseWeeklyData(String extract) throws NumberFormatException {
		// Find out current index of Days array
		int index = mWeatherInfo.Days.size() - 1;
		if (index >= 0) {
			if ("wx".equalsIgnoreCase(mPosition)) {
				configureIconNumber(index, extract);
			} else if ("year".equalsIgnoreCase(mPosition) 
					|| "mon".equalsIgnoreCase(mPosition)
					|| "day".equalsIgnoreCase(mPosition)) {
				setDateData(index, extract);
			} else if ("maxt".equalsIgnoreCase(mPosition) 
					|| "mint".equalsIgnoreCase(mPosition)) {
				setTemperature(index, extract);
			}
		}
	}

	/**
	 * Needs year, mon and day in that order inside one day section; for example a year Y, mon "6"
	 * and day "12" give Y + "06" + "12", which is stored as the day's date. Non-numeric mon or day
	 * text makes Integer.parseInt throw, which stops the parse, and parseData logs it.
	 */
	private void setDateData(int index, String extract) {
		// get Year + Month + Day
		if ("year".equalsIgnoreCase(mPosition)) {
			mDate = extract;
		} else if ("mon".equalsIgnoreCase(mPosition)) {
			// Ex) change "6 (Month)" to "06"
			mDate = (mDate + (Integer.parseInt(extract) < 10 ? "0" : "") + extract);
		} else if ("day".equalsIgnoreCase(mPosition)) {
			// Ex) change "6 (Day)" to "06"
			mDate = (mDate + (Integer.parseInt(extract) < 10 ? "0" : "") + extract);
			// Stored only when day arrives, so a section lacking day leaves its date unset and the
			// partial text waits in mDate.
			mWeatherInfo.Days.get(index).mDate = mDate;
			mDate = "";
		}
	}

	private void configureIconNumber(int index, String extract) {
			// Keeps the raw code next to the converted icon and its display text.
			mWeatherInfo.Days.get(index).mIconRaw = extract;
			mWeatherInfo.Days.get(index).mIcon = WeatherIconManager.convertIconFromKWToLG(extract);
			mWeatherInfo.Days.get(index).mWeatherText = convertKWIconToWeatherText(mContext, extract);
	}

	private void setTemperature(int index, String extract) {
		if ("maxt".equalsIgnoreCase(mPosition)) {
			if (needToConvert(TEMP_UNIT)) {// F
				mWeatherInfo.Days.get(index).mMaxTemp = Utils.convertFromCelsiusToFahrenheit(extract);
			} else {// C
				mWeatherInfo.Days.get(index).mMaxTemp = extract;
			}
		} else if ("mint".equalsIgnoreCase(mPosition)) {
			if (needToConvert(TEMP_UNIT)) {// F
				mWeatherInfo.Days.get(index).mMinTemp = Utils.convertFromCelsiusToFahrenheit(extract);
			} else {// C
				mWeatherInfo.Days.get(index).mMinTemp = extract;
			}
		}
	}
	
	/**
	 * Both writers run, and each checks mPosition for its own tags.
	 */
	private void parseTodayData(String extract) throws NumberFormatException {
		parseTodayWeatherData(extract);
		parseTodayCityData(extract);
	}

	private void parseTodayWeatherData(String extract) {
		if ("wx".equalsIgnoreCase(mPosition)) {
			mWeatherInfo.mIconNumberFromCP = extract;
			// Converted from the raw code stored on the line before.
			mWeatherInfo.mIconNumberFromService = WeatherIconManager.convertIconFromKWToLG(mWeatherInfo.mIconNumberFromCP);
			mWeatherInfo.mWeatherText = convertKWIconToWeatherText(mContext, mWeatherInfo.mIconNumberFromCP);
		} else if("humi".equalsIgnoreCase(mPosition)) {
			mWeatherInfo.mCurrentHumidity = extract;
		} else if("prec".equalsIgnoreCase(mPosition)) {
			mWeatherInfo.mCurrentRainFall = extract;
		} else if("sprec".equalsIgnoreCase(mPosition)) {
			mWeatherInfo.mCurrentSnowFall = extract;
		} else {
			// Reached for every other position; each helper acts only on its own tags.
			parseTempInTodayData(extract);
			parseWindInTodayData(extract);
			parsePressureInTodayData(extract);
		}
	}

	private void parseTodayCityData(String extract) {
		// Timezone
		if ("currentGmtOffset".equalsIgnoreCase(mPosition)) {
			mWeatherInfo.mGMTOffset_raw = extract;
			// Keeps the raw offset text and the decimal hours form made by
			// convertGMTOffsetFromKWeather.
			mWeatherInfo.mGMTOffset = convertGMTOffsetFromKWeather(extract);
		} else if("date".equalsIgnoreCase(mPosition)) {
			mWeatherInfo.mObservationTime = extract;
		} else if("url".equalsIgnoreCase(mPosition)) {
			mWeatherInfo.mCurrentWebLinkURL = extract;
		} else if("sunset".equalsIgnoreCase(mPosition)) {
			mWeatherInfo.mSunSet = extract;
		} else if("pm10".equalsIgnoreCase(mPosition)) {
			mWeatherInfo.mPm10 = extract;
		} else if("daynight".equalsIgnoreCase(mPosition)) {
			mWeatherInfo.mDayNight = extract;
		} else if("sunrise".equalsIgnoreCase(mPosition)) {
			mWeatherInfo.mSunRise = extract;
		} 
	}
	
	private void parseWindInTodayData(String extract) throws NumberFormatException {
		// Wind direction
		if ("wdir".equalsIgnoreCase(mPosition)) {
			mWeatherInfo.mCurrentWindDirection = Utils.getProperWindDirection(mContext, extract);
		} else if ("wspd".equalsIgnoreCase(mPosition)) {
			
			mWeatherInfo.mCurrentWindSpeed = extract;
			if (needToConvert(WIND_UNIT)) {// mi/h
				// Convert Speed m/s to km/h to mile/h
				mWeatherInfo.mCurrentWindSpeed = Utils.converFromKMeterPerHourToMilePerHour(Utils.converFromMeterPerSecToKMeterPerHour(extract));
				// Unit strings are set here only for today's values; the hourly and daily values
				// carry none.
				mWeatherInfo.mUnitSpeed = "mi/h";
			} else { // Meter / sec
				mWeatherInfo.mCurrentWindSpeed = extract;
				mWeatherInfo.mUnitSpeed = "m/s";
			}
		}
	}
	
	private void parsePressureInTodayData(String extract) throws NumberFormatException {
		// Press
		if ("press".equalsIgnoreCase(mPosition)) {
			mWeatherInfo.mCurrentPressure = extract;
		}
	}
	
	private void parseTempInTodayData(String extract) throws NumberFormatException {
		// Current Temperature
		if ("temp".equalsIgnoreCase(mPosition)) {
			if (needToConvert(TEMP_UNIT)) {// F
				mWeatherInfo.mCurrentTemp = Utils
						.convertFromCelsiusToFahrenheit(extract);
				// The unit label follows the same setting that chose the conversion.
				mWeatherInfo.mUnitTemp = "F";
			} else {// C
				mWeatherInfo.mCurrentTemp = extract;
				mWeatherInfo.mUnitTemp = "C";
			}
		}
		// Maximum temperature
		else if ("maxt".equalsIgnoreCase(mPosition)) {
			if (needToConvert(TEMP_UNIT)) {// F
				mWeatherInfo.mCurrentMaxTemp = Utils
						.convertFromCelsiusToFahrenheit(extract);
			} else {// C
				mWeatherInfo.mCurrentMaxTemp = extract;
			}
		}
		// Minimum temperature
		else if ("mint".equalsIgnoreCase(mPosition)) {
			if (needToConvert(TEMP_UNIT)) {// F
				mWeatherInfo.mCurrentMinTemp = Utils
						.convertFromCelsiusToFahrenheit(extract);
			} else {// C
				mWeatherInfo.mCurrentMinTemp = extract;
			}
		}
		// Real temperature (feels like temperature)
		else if ("sens_temp".equalsIgnoreCase(mPosition)) {
			if (needToConvert(TEMP_UNIT)) {// F
				mWeatherInfo.mCurrentRealTemp = Utils
						.convertFromCelsiusToFahrenheit(extract);
			} else {// C
				mWeatherInfo.mCurrentRealTemp = extract;
			}
		}
	}

	/**
	 * Parse Data about Location Information from XML Data
	 * @param word
	 * @throws NumberFormatException
	 */
	private void parseLocationInfos(String word) throws NumberFormatException {
		// Location ID
		if ("region_id".equalsIgnoreCase(mPosition)) {
			// The _ko tags store only when the device language is ko, and the _en tags store only
			// over a field that still holds "NA". With language ko the Korean value therefore wins
			// in either tag order, and with any other language the English value fills a field
			// left at "NA".
			mWeatherInfo.mLocationID = word;
		}
		// Longitude
		else if ("lon".equalsIgnoreCase(mPosition)) {
			mWeatherInfo.mLongitude = word;
		}
		// Latitude
		else if ("lat".equalsIgnoreCase(mPosition)) {
			mWeatherInfo.mLatitude = word;
		}

		// Country
		else if ("country_ko".equalsIgnoreCase(mPosition) && isKorean()) {
			mWeatherInfo.mCountry = word;
		} else if ("country_en".equalsIgnoreCase(mPosition) && "NA".equalsIgnoreCase(mWeatherInfo.mCountry)) {
			mWeatherInfo.mCountry = word;
		}
		// State
		else if ("state_ko".equalsIgnoreCase(mPosition) && isKorean()) {
			mWeatherInfo.mAdminArea = word;
		} else if ("state_en".equalsIgnoreCase(mPosition)
				&& "NA".equalsIgnoreCase(mWeatherInfo.mAdminArea)) {
			mWeatherInfo.mAdminArea = word;
		}
		// City
		else if ("city_ko".equalsIgnoreCase(mPosition) && isKorean()) {
			mWeatherInfo.mDistrict = word;
		} else if ("city_en".equalsIgnoreCase(mPosition) && "NA".equalsIgnoreCase(mWeatherInfo.mDistrict)) {
			mWeatherInfo.mDistrict = word;
		}
		// City Description (Dong, Myeon, Gun, Eup)
		else {
			// Remaining positions are the dong tags.
			parseDongName(word);
		}
	}

	private void parseDongName(String word) {
		// Dong
		if ("dong_ko".equalsIgnoreCase(mPosition) && isKorean()) {
			// "NA" text is never stored as the city name.
			if (!"NA".equalsIgnoreCase(word)) {
				mWeatherInfo.mCityName = word;
			}
		} else if ("dong_en".equalsIgnoreCase(mPosition) && "NA".equalsIgnoreCase(mWeatherInfo.mCityName)) {
			if (!"NA".equalsIgnoreCase(word)) {
				mWeatherInfo.mCityName = word;
			}

			// If there is no city description in English, use city text instead
			if ("NA".equalsIgnoreCase(mWeatherInfo.mCityName)) {
				mWeatherInfo.mCityName = mWeatherInfo.mDistrict;
			}
		}
	}

	private boolean isKorean() {
		// Checked again for each language-specific tag, against the current default language.
		return Utils.getDefaultLanguageString().equalsIgnoreCase("ko");
	}

	// For current times, set default sunset and sunrise
	private void setCurrentSunSetAndSunRise() {
		// If either time is missing as "NA", both are replaced so they stay a matching pair.
		if ("NA".equalsIgnoreCase(mWeatherInfo.mSunRise)
				|| "NA".equalsIgnoreCase(mWeatherInfo.mSunSet)) {
			mWeatherInfo.mSunRise = "07:00";
			mWeatherInfo.mSunSet = "19:00";
		}
	}
	
	/**
	 * Turns "hh:mm" into decimal hours as text: "-03:30" becomes "-03" + ".5", parsed as -3.5 and
	 * returned as "-3.5"; "+09:00" becomes "+09.00", giving "9.0". Input without a colon gets ".0"
	 * appended, so "5" gives "5.0", and text that cannot be parsed gives "0.0".
	 */
	private  String convertGMTOffsetFromKWeather(String offset) {

		String hour = "0";
		String min = "0";

		if (offset.contains(":")) {

			try {
				// For "5:" split yields a single element, so reading index 1 throws; hour already
				// holds "5", min stays "0", and the result is "5.0".
				hour = offset.split(":")[0];// ex. -03
				min = offset.split(":")[1];// ex. 00 or 30

			} catch (ArrayIndexOutOfBoundsException e) {
				WLog.w(TAG, "ArrayIndexOutOfBoundsException : " + e);
				e.printStackTrace();
			}

			if ("15".equalsIgnoreCase(min)) {

				min = ".25";

			} else if ("30".equalsIgnoreCase(min)) {

				min = ".5";

			} else if ("45".equalsIgnoreCase(min)) {

				min = ".75";

			} else {

				// Minutes other than 15, 30 and 45 are appended as a literal fraction, so "-03:20"
				// yields -3.2 rather than -3.333.
				min = ("." + min);
			}

		} else {

			hour = offset;
			min = ("." + min);
		}

		double result = 0;

		// convert to double
		try {
			result = Double.parseDouble(hour + min);
		} catch (NumberFormatException e) {
			WLog.w(TAG, "Convert GMT : NumberFormatException!! : " + e);
			e.printStackTrace();
		}

		return Double.toString(result);
	}

	/**
	 * Any non-zero setting value means convert; zero keeps the provider's Celsius and m/s values.
	 */
	private boolean needToConvert(int what) {
		switch (what) {
		case TEMP_UNIT:
			return (SettingUtils.getTempUnit(mContext) == 0) ? false : true;
		case WIND_UNIT:
			return (SettingUtils.getWindUnit(mContext) == 0) ? false : true;
		default:
			return false;
		}
	}
	
	@SuppressLint("UseSparseArrays")
	private void initKWTextHashMap(){
		
		// Built once and kept in a static field for every instance; several codes share one string
		// resource.
		sKWIconToWText = new HashMap<String, Integer>();
		sKWIconToWText.put("0", R.string.sp_k_weather_1);
		sKWIconToWText.put("1", R.string.sp_k_weather_1);
		sKWIconToWText.put("2", R.string.sp_k_weather_2);
		sKWIconToWText.put("3", R.string.sp_k_weather_3);
		sKWIconToWText.put("4", R.string.sp_k_weather_4);
		sKWIconToWText.put("5", R.string.sp_k_weather_5);
		sKWIconToWText.put("6", R.string.sp_k_weather_6);
		sKWIconToWText.put("7", R.string.sp_k_weather_7_8_9);
		sKWIconToWText.put("8", R.string.sp_k_weather_7_8_9);
		sKWIconToWText.put("9", R.string.sp_k_weather_7_8_9);
		sKWIconToWText.put("10",R.string.sp_k_weather_10_11_12);
		sKWIconToWText.put("11",R.string.sp_k_weather_10_11_12);
		sKWIconToWText.put("12",R.string.sp_k_weather_10_11_12);
		sKWIconToWText.put("13",R.string.sp_k_weather_13_14);
		sKWIconToWText.put("14",R.string.sp_k_weather_13_14);
		sKWIconToWText.put("15",R.string.sp_k_weather_15);
		sKWIconToWText.put("16",R.string.sp_k_weather_16_17);
		sKWIconToWText.put("17",R.string.sp_k_weather_16_17);
		sKWIconToWText.put("18",R.string.sp_k_weather_18_19_20);
		sKWIconToWText.put("19",R.string.sp_k_weather_18_19_20);
		sKWIconToWText.put("20",R.string.sp_k_weather_18_19_20);
		sKWIconToWText.put("21",R.string.sp_k_weather_21_22);
		sKWIconToWText.put("22",R.string.sp_k_weather_21_22);
		sKWIconToWText.put("23",R.string.sp_k_weather_23_24_25);
		sKWIconToWText.put("24",R.string.sp_k_weather_23_24_25);
		sKWIconToWText.put("25",R.string.sp_k_weather_23_24_25);
		sKWIconToWText.put("26",R.string.sp_k_weather_26_27_28);
		sKWIconToWText.put("27",R.string.sp_k_weather_26_27_28);
		sKWIconToWText.put("28",R.string.sp_k_weather_26_27_28);
		sKWIconToWText.put("29",R.string.sp_k_weather_29_30_34_35);
		sKWIconToWText.put("30",R.string.sp_k_weather_29_30_34_35);
		sKWIconToWText.put("34",R.string.sp_k_weather_29_30_34_35);
		sKWIconToWText.put("35",R.string.sp_k_weather_29_30_34_35);
		sKWIconToWText.put("31",R.string.sp_k_weather_31_32_33);
		sKWIconToWText.put("32",R.string.sp_k_weather_31_32_33);
		sKWIconToWText.put("33",R.string.sp_k_weather_31_32_33);
		sKWIconToWText.put("36",R.string.sp_k_weather_36_37_38);
		sKWIconToWText.put("37",R.string.sp_k_weather_36_37_38);
		sKWIconToWText.put("38",R.string.sp_k_weather_36_37_38);
		sKWIconToWText.put("39",R.string.sp_k_weather_39);
		sKWIconToWText.put("40",R.string.sp_k_weather_40);
	}
	
	private String convertKWIconToWeatherText(Context context, String IconNo) {
		if (sKWIconToWText == null) {
			initKWTextHashMap();
		}
		
		// Maps the raw code to a resource id and returns that string in the current locale.
		return context.getResources().getString(sKWIconToWText.get(IconNo));
	}
}
