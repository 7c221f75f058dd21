/*
 * Turns an XML search response into SimpleCityInfo entries, using this SAX handler as its own
 * content handler. Each srch_pt start tag appends a fresh entry to the caller's list. Text of the
 * following leaf elements is buffered in mText and, at each end tag, written into the last entry
 * according to mPosition, the field element just opened. Country, state and city names come from
 * the _ko or the _en elements, depending on whether the default language is Korean. The list must
 * be set by parseData before parsing starts, since every callback writes into it.
 */
package com.lge.sizechangable.weather.platform.search;

import com.lge.sizechangable.weather.platform.dataholder.SimpleCityInfo;
import com.lge.sizechangable.weather.platform.util.Utils;
import com.lge.sizechangable.weather.platform.util.WLog;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parse data of KW weather for search
 */
public class SearchParserForKW extends DefaultHandler implements SearchParser {
    /** TAG */
    private static final String TAG = "SearchParserK";
    /** WeatherInfo client reference */
    private ArrayList<SimpleCityInfo> mWeatherInfoList = null;
    /** positionn indicator */
    private String mPosition = null;
    /** Text of the current element; SAX may split it over several characters() calls. */
    private StringBuilder mText = new StringBuilder();

    @Override
    public void parseData(InputStream fis,
                          ArrayList<SimpleCityInfo> weatherInfoList, int parserType) {
        // The list is filled in place, so the caller reads the entries from its own reference once
        // parsing returns; the type argument is not consulted.
        mWeatherInfoList = weatherInfoList;
        // This parser parse only xml type file.
        parseData(fis);
    }

    /**
     * parser for xml file.
     *
     * @param fis
     */
    private void parseData(InputStream fis) {
        // Any failure is only logged; entries appended before it stay in the list, possibly with
        // only some fields set.
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser saxParser = spf.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            xmlReader.setContentHandler(this);
            // never resolve external entities
            xmlReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            xmlReader.parse(new InputSource(fis));
        } catch (SAXException ex) {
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
        // Clearing here drops text between a parent's start tag and this child, so endElement sees
        // only the element's own text.
        mText.setLength(0);
        if (("region_id").equalsIgnoreCase(qName)
                || ("country_ko").equalsIgnoreCase(qName)
                || ("state_ko").equalsIgnoreCase(qName)
                || ("city_ko").equalsIgnoreCase(qName)
                || ("dong_ko").equalsIgnoreCase(qName)
                || ("country_en").equalsIgnoreCase(qName)
                || ("state_en").equalsIgnoreCase(qName)
                || ("city_en").equalsIgnoreCase(qName)
                || ("dong_en").equalsIgnoreCase(qName)
                || ("lon").equalsIgnoreCase(qName)
                || ("lat").equalsIgnoreCase(qName)
                || ("locale").equalsIgnoreCase(qName)) {
            // The raw qName is kept; later checks ignore case, so e.g. CITY_EN still matches
            // city_en.
            mPosition = qName;
        }
        if (("srch_pt").equalsIgnoreCase(qName)) {
            // Starts a new result; every following field element writes into this entry until the
            // next srch_pt.
            mWeatherInfoList.add(new SimpleCityInfo());
        }
        super.startElement(uri, localName, qName, attributes);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // The whole text of the element, however many characters() calls brought it.
        String extract = mText.toString();
        extract = extract.trim();
        // Runs for every end tag, but writes only when mPosition names a field; for srch_pt or
        // other container ends mPosition is empty and nothing changes.
        parseLocationInfosToArray(extract);

        // Reset so that a following container end tag cannot write its text into the field just
        // closed.
        mPosition = "";
        mText.setLength(0);
        super.endElement(uri, localName, qName);
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException, NumberFormatException {
        mText.append(ch, start, length);
        super.characters(ch, start, length);
    }

    /**
     * Parse location informations to array for simpleCityInfo.
     *
     * @param extract
     * @throws NumberFormatException
     */
    private void parseLocationInfosToArray(String extract) throws NumberFormatException {
        // Fields always go to the most recent entry; text that appears before the first srch_pt
        // gives index -1 and is ignored.
        int index = mWeatherInfoList.size() - 1;
        if (index >= 0) {
            if (("region_id").equalsIgnoreCase(mPosition)) {
                mWeatherInfoList.get(index).mLocationID = extract;
            } else if (("locale").equalsIgnoreCase(mPosition)) {
                mWeatherInfoList.get(index).mLocale = extract;
            }

            // Only names in the device language are stored; elements in the other language are
            // read but dropped.
            if (isKorean()) {
                parseKoreanNamesToArray(index, extract);
            } else {
                parseEnglishNamesToArray(index, extract);
            }
            // Runs after the city name branch so a dong name can replace it, which makes XML order
            // matter: city_en A then dong_en B leaves mCityName B and mDistrict A, but with
            // dong_en first the later city_en overwrites mCityName with A.
            parseDongNameToArray(index, extract);
        }
    }

    /**
     * Parse Korean Names To Array
     *
     * @param index
     * @param extract
     */
    private void parseKoreanNamesToArray(int index, String extract) {
        if (("country_ko").equalsIgnoreCase(mPosition)) {
            mWeatherInfoList.get(index).mCountry = extract;
        } else if (("state_ko").equalsIgnoreCase(mPosition)) {
            mWeatherInfoList.get(index).mAdminArea = extract;
        } else if (("city_ko").equalsIgnoreCase(mPosition)) {
            mWeatherInfoList.get(index).mCityName = extract;
            // City and district start equal; only mCityName may later be replaced by a dong name.
            mWeatherInfoList.get(index).mDistrict = extract;
        }
    }

    /**
     * Parse English Names To Array
     *
     * @param index
     * @param extract
     */
    private void parseEnglishNamesToArray(int index, String extract) {
        if ("country_en".equalsIgnoreCase(mPosition)) {
            mWeatherInfoList.get(index).mCountry = extract;
        } else if ("state_en".equalsIgnoreCase(mPosition)) {
            mWeatherInfoList.get(index).mAdminArea = extract;
        } else if ("city_en".equalsIgnoreCase(mPosition)) {
            mWeatherInfoList.get(index).mCityName = extract;
            mWeatherInfoList.get(index).mDistrict = extract;
        }
    }

    /**
     * Parse Dong Name To Array
     *
     * @param index
     * @param extract
     */
    private void parseDongNameToArray(int index, String extract) {
        if (("dong_ko").equalsIgnoreCase(mPosition) && isKorean()) {
            // An NA value leaves the city-level name in mCityName.
            if (!"NA".equalsIgnoreCase(extract)) {
                mWeatherInfoList.get(index).mCityName = extract;
            }
        } else if (("dong_en").equalsIgnoreCase(mPosition) && !isKorean()) {
            if (!"NA".equalsIgnoreCase(extract)) {
                mWeatherInfoList.get(index).mCityName = extract;
            }
        }
    }

    /**
     * @return whether the default language is Korean
     */
    private boolean isKorean() {
        // Evaluated afresh on every call rather than cached for the parse.
        return Utils.getDefaultLanguageString().equalsIgnoreCase("ko");
    }
}
