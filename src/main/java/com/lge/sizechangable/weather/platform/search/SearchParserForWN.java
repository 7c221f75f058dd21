/*
 * Fills a caller-supplied list with SimpleCityInfo entries from a search response in one of two
 * formats, chosen by the type argument. sTYPE_PARSE_XML runs a SAX parse with this class as
 * handler and turns the attributes of each location element into an entry. Any other value,
 * sTYPE_PARSE_JSON included, reads the whole stream as text and parses it as a JSON array or
 * single object. Both paths append to mCityInfoList, which parseData sets first.
 */
package com.lge.sizechangable.weather.platform.search;

import com.lge.sizechangable.weather.platform.dataholder.SimpleCityInfo;
import com.lge.sizechangable.weather.platform.util.WLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SearchParser
 */
public class SearchParserForWN extends DefaultHandler implements SearchParser {
    /** TAG */
    private static final String TAG = "SearchParserWN";
    /** JSON format */
    public static final int sTYPE_PARSE_JSON = 1000; 
    /** XML format */
    public static final int sTYPE_PARSE_XML = 2000;
    /** WeatherInfo client reference */
    private ArrayList<SimpleCityInfo> mCityInfoList = null;


    @Override
    public void parseData(InputStream fis,
                          ArrayList<SimpleCityInfo> cityInfoList, int parserType) {
        // Must be set before either path runs, since startElement and parseJsonObject append
        // straight into it.
        mCityInfoList = cityInfoList;
        switch (parserType) {
        case sTYPE_PARSE_XML:
            parseData(fis, parserType);
            break;
        case sTYPE_PARSE_JSON:
        // Unknown types fall through to JSON, so e.g. a type of 0 is parsed as JSON.
        default:
            parseData(fis);
            break;
        }
    }

    /**
     * parser for xml file.
     *
     * @param fis           input  fields
     * @param parserType    parser type
     */
    private void parseData(InputStream fis, int parserType) {
        // Errors are only logged; locations appended before the failure stay in the list.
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
        } catch (Exception exception) {
            WLog.e(TAG, "Exception occured!");
            exception.printStackTrace();
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        if ("location".equalsIgnoreCase(qName)) {
            SimpleCityInfo wInfo = new SimpleCityInfo();
            // Attributes.getValue gives null for a missing attribute, so absent fields end up null
            // rather than empty.
            wInfo.mCityName = attributes.getValue("city");
            wInfo.mAdminArea = attributes.getValue("adminArea");
            wInfo.mCountry = attributes.getValue("country");
            wInfo.mLocationID = attributes.getValue("locationid");
            mCityInfoList.add(wInfo);
        }
        super.startElement(uri, localName, qName, attributes);
    }

    private void parseData(InputStream fis) {
        // No charset is given, so the platform default charset decodes the bytes.
        InputStreamReader reader = new InputStreamReader(fis);
        try {
             StringBuilder sb = new StringBuilder();
             char read[] = new char[1024];
             int i = 0;
             // Reads in chunks of up to 1024 chars until end of stream, appending only the i chars
             // actually read each time.
             while ((i = reader.read(read)) != -1) {
                 sb.append(read, 0, i);
             }
             parseJsonData(sb.toString());
        } catch (IOException e) {
             e.printStackTrace();
        }
    }

    private void parseJsonData(String json) {
        try {
            JSONTokener tokener = new JSONTokener(json);
            Object object = tokener.nextValue();

            // A top-level value that is neither an array nor an object, such as a bare string,
            // adds nothing.
            if (object instanceof JSONArray) {
                JSONArray array = (JSONArray)(object);

                for (int i = 0; i < array.length(); ++i) {
                    parseJsonObject(array.getJSONObject(i));
                }
            } else if (object instanceof JSONObject) {
                parseJsonObject((JSONObject)object);
            }
       } catch (JSONException e) {
           // A malformed element ends the loop: entries added before it stay, while it and every
           // later element are skipped.
           e.printStackTrace();
       }
    }

    private void parseJsonObject(JSONObject object) throws JSONException {
        /* We support only LocalizedName, AdministrativeArea, Country */
        SimpleCityInfo wInfo =  new SimpleCityInfo();
        // Every field is required, so a missing key throws before the add and a partial object
        // never enters the list.
        wInfo.mCityName = object.getString("LocalizedName");
        wInfo.mAdminArea =  object.getJSONObject("AdministrativeArea").getString("LocalizedName");
        wInfo.mCountry = object.getJSONObject("Country").getString("LocalizedName");
        wInfo.mLocationID = object.getString("Key");
        mCityInfoList.add(wInfo);
    }
}
