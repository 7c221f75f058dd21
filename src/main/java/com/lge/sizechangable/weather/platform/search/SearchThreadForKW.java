/*
 * Runs the base search steps against a city search service that answers in XML. A query step
 * builds one URL from the encoded keyword and fetches it into search_city_KW.xml. The parse step
 * reads that file through SearchParserForKW into a new mWInfoList before the base class finishes.
 * There is no retry: an empty result is reported as such by the base finishThread.
 */
package com.lge.sizechangable.weather.platform.search;

import android.content.Context;

import com.lge.sizechangable.weather.platform.fetcher.StreamFetcher;
import com.lge.sizechangable.weather.platform.request.RequestParserForKWeather;
import com.lge.sizechangable.weather.platform.search.SearchParsingType.ParsingType;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Implementation for search thread :: for KW
 */
public class SearchThreadForKW extends SearchThread {

    /**
     * Create Search Thread for KW
     * @param context
     * @param listener
     * @param key
     * @param type
     */
    public SearchThreadForKW(Context context, InternalSearchListener listener, String key,
            ParsingType type) {
        super(context, listener, key, type);
    }

    @Override
    protected URL makeQueryStatement() {
        URL url = null;
        
        StringBuilder sb = new StringBuilder();
        // Both branches build the same URL, so mType does not change the request.
        switch (mType) {
        case TYPE_PARSE_PARTIAL_SEARCH:
            try {
                sb.append("http://api-lg.wni.com/LGE/searchcity.fcgi")
                    .append("?query=")
                    .append(URLEncoder.encode(mKey, "UTF-8"))
                    .append("&API_KEY=")
                    .append("YOUR_WNI_API_KEY");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            break;

        case TYPE_PARSE_COMPLETE_SEARCH:
        default:
            try {
                sb.append("http://api-lg.wni.com/LGE/searchcity.fcgi")
                    .append("?query=")
                    .append(URLEncoder.encode(mKey, "UTF-8"))
                    .append("&API_KEY=")
                    .append("YOUR_WNI_API_KEY");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            break;
        }
        try {
            url = new URL(sb.toString());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return url;
    }
    
    @Override
    protected void makeQueryToServer() {
        String filename = "search_city_KW.xml";
        URL url = makeQueryStatement();
        // Without a URL, mState keeps its initial FAIL and the base step moves on to finishing.
        if(url!= null) {
              mState = StreamFetcher.fetchStreamFromServer(mContext,
                    url, filename);
        }
        super.makeQueryToServer();
    }
    
    @Override
    protected void parseQuerriedFile() {
        // A fresh list for each parse; the base finishThread hands it to the listener.
        mWInfoList = new ArrayList<>();
        
        String filename = "search_city_KW.xml";
        InputStream input = StreamFetcher.getInputStreamFromFile(mContext, filename);
        SearchParser parser = new SearchParserForKW();
        // The constant is passed through, but SearchParserForKW parses XML whatever the type.
        parser.parseData(input, mWInfoList,
                RequestParserForKWeather.TYPE_GET_SEARCH_LIST);
        super.parseQuerriedFile();
    }
    
    @Override
    protected void finishThread() {
        super.finishThread();
    }
}
