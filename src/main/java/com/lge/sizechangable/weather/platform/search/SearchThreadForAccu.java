/*
 * Runs the base search steps against a remote location service and retries with a changed query
 * when a round finds no cities. Each query step builds a URL from mType and the keyword and
 * fetches the response into a local file. The parse step reads that file back through
 * SearchParserForAccu into a fresh mWInfoList. finishThread then decides: a non-empty list ends
 * the search, while an empty or missing one advances mTryCounter, changes mType and posts another
 * query, for up to four queries.
 */
package com.lge.sizechangable.weather.platform.search;

import android.content.Context;

import com.lge.sizechangable.weather.platform.fetcher.StreamFetcher;
import com.lge.sizechangable.weather.platform.search.SearchParsingType.ParsingType;
import com.lge.sizechangable.weather.platform.util.Utils;
import com.lge.sizechangable.weather.platform.util.WLog;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Implementation for search thread :: for Accu
 * SearchThreadForAccu
 */
public class SearchThreadForAccu extends SearchThread {

    /**
     * Counts finished rounds that found nothing; it picks the next change to mType in finishThread
     * and caps the search at four queries.
     */
    private int mTryCounter = 0;
    
    /**
     * Generate Search thread for Accu
     * 
     * @param context
     * @param listener
     * @param key
     * @param type
     */
    public SearchThreadForAccu(Context context, InternalSearchListener listener, String key,
            ParsingType type) {
        super(context, listener, key, type);
    }

    @Override
    protected URL makeQueryStatement() {
        URL url = null;
        
        StringBuilder sb = new StringBuilder();
        // Complete and partial modes use different endpoints, and each retry mode uses the same
        // endpoint as its base mode.
        switch (mType) {
        case TYPE_PARSE_COMPLETE_SEARCH:
        case TYPE_PARSE_COMPLETE_SEARCH_RETRY:
            sb.append("http://api.accuweather.com/locations/v1/cities/search.json")
              .append(getQueryByType());
            break;
        case TYPE_PARSE_PARTIAL_SEARCH:
        case TYPE_PARSE_PARTIAL_SEARCH_RETRY:
        default:
            sb.append("http://api.accuweather.com/locations/v1/cities/autocomplete")
              .append(getQueryByType());
            break;
        }

        try {
            url = new URL(sb.toString());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Get Query By Type
     * @return query string with keyword, api key and language
     */
    private String getQueryByType() {
        StringBuilder sb = new StringBuilder();
        try {
            // The keyword is URL-encoded as UTF-8, so e.g. a space becomes + in the q parameter.
            sb.append("?q=")
              .append(URLEncoder.encode(mKey, "UTF-8"))
              .append("&apikey=")
              .append("YOUR_ACCUWEATHER_API_KEY");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
        // Base modes use the language from Utils; retry modes force English.
        switch (mType) {
        case TYPE_PARSE_COMPLETE_SEARCH:
        case TYPE_PARSE_PARTIAL_SEARCH:
        default:            
            sb.append("&language=").append(Utils.getAccuSupportedLanguageString(mContext));
            break;
        case TYPE_PARSE_COMPLETE_SEARCH_RETRY:
        case TYPE_PARSE_PARTIAL_SEARCH_RETRY:            
            sb.append("&language=en");
            break;
        }
        return sb.toString();
    }
    
    @Override
    protected void makeQueryToServer() {
        WLog.d(mTAG, "query type : " + mType + " in " + mTryCounter + " trial.");
        String filename = "search_city_Accu.xml";
        URL url = makeQueryStatement();
        // When no URL can be built, mState keeps its previous value and the base step decides from
        // that.
        if(url != null)  {
            mState = StreamFetcher.fetchStreamFromServer(mContext,
                    url, filename);
        }
        super.makeQueryToServer();
    }
    
    @Override
    protected void parseQuerriedFile() {
        // Replaced on every parse, so each attempt's results stand alone.
        mWInfoList = new ArrayList<>();
        
        String filename = "search_city_Accu.xml";
        InputStream input = StreamFetcher.getInputStreamFromFile(mContext, filename);
        SearchParser parser = new SearchParserForAccu();
        parser.parseData(input, mWInfoList,
                0);
        super.parseQuerriedFile();
    }
    
    @Override
    protected void finishThread() {
        if(mWInfoList != null && !mWInfoList.isEmpty()) {
            super.finishThread();
        } else {
            // Trace from TYPE_PARSE_PARTIAL_SEARCH: try 0 empty gives PARTIAL_RETRY in English;
            // try 1 empty toggles to COMPLETE_SEARCH; try 2 empty gives COMPLETE_RETRY; try 3
            // empty ends through the base finish with SERVER_UNAVAILABLE.
            switch(mTryCounter) {
            case 0:
                moveToRetryStep();
                break;
                
            case 1:
                toggleSearchType();
                break;
                
            case 2:
                moveToRetryStep();
                break;
                
            case 3:
                super.finishThread();
                // Returns so that no further query is posted once the looper has been told to
                // quit.
                return;

            default:
                break;
            }            
            mTryCounter++;
            // Posted on mHandler directly, so this message skips the base interrupt check; the
            // next query step still sends its own follow-up through it.
            mHandler.sendEmptyMessage(mMAKE_QUERY_TO_SERVER);
        }
    }
    
    /***
     * TYPE_PARSE_COMPLETE_SEARCH <--> TYPE_PARSE_PARTIAL_SEARCH
     */
    private void toggleSearchType() {
        switch(mType) {
        // Only the retry variants toggle, and a retry variant is what finishThread holds when the
        // counter is 1.
        case TYPE_PARSE_COMPLETE_SEARCH_RETRY:
            mType = ParsingType.TYPE_PARSE_PARTIAL_SEARCH;
            break;

        case TYPE_PARSE_PARTIAL_SEARCH_RETRY:
            mType = ParsingType.TYPE_PARSE_COMPLETE_SEARCH;
            break;
            
        default:  // no change
            WLog.w(mTAG, "Wrong Parsing Type in toggleSearchType() : "
                    + mType + " in step " + mTryCounter);
            break;
        }
    }
    
    /**
     * TYPE_PARSE_COMPLETE_SEARCH ====> TYPE_PARSE_COMPLETE_SEARCH_RETRY
     * TYPE_PARSE_PARTIAL_SEARCH ====> TYPE_PARSE_PARTIAL_SEARCH_RETRY 
     */
    private void moveToRetryStep() {
        switch(mType) {
        case TYPE_PARSE_COMPLETE_SEARCH:
            mType = ParsingType.TYPE_PARSE_COMPLETE_SEARCH_RETRY;
            break;

        case TYPE_PARSE_PARTIAL_SEARCH:
            mType = ParsingType.TYPE_PARSE_PARTIAL_SEARCH_RETRY;
            break;
            
        default:     // no change
            WLog.w(mTAG, "Wrong Parsing Type in moveToRetryStep() : "
                    + mType + " in step " + mTryCounter);
            break;
        }
    }
}
