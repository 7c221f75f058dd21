/*
 * Runs city searches off the caller's thread and passes results to a RequestSearchListener. Each
 * request is posted to mHandler, which runs on the looper of the thread that built the worker.
 * There a query string is first checked for network, then a search thread is chosen by weather
 * provider and search type, while a trigger array goes straight to a local database search.
 * Starting another search, or stopQuery, interrupts the previous one.
 */
package com.lge.sizechangable.weather.platform.worker;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.lge.sizechangable.weather.export.WeatherStatus;
import com.lge.sizechangable.weather.platform.dataholder.SimpleCityInfo;
import com.lge.sizechangable.weather.platform.search.InternalSearchListener;
import com.lge.sizechangable.weather.platform.search.RequestDbSearchRunnable;
import com.lge.sizechangable.weather.platform.search.SearchParsingType;
import com.lge.sizechangable.weather.platform.search.SearchThread;
import com.lge.sizechangable.weather.platform.search.SearchThreadForAccu;
import com.lge.sizechangable.weather.platform.search.SearchThreadForKW;
import com.lge.sizechangable.weather.platform.search.SearchThreadForWN;
import com.lge.sizechangable.weather.platform.util.Utils;

import java.util.ArrayList;

public class RequestSearchWorker {

    /**
     * Search types accepted by requestSearch; getParseType treats any other value as partial.
     */
    public final static int sTYPE_PARTIAL_SEARCH = 0x320;
    
    public final static int sTYPE_COMPLETE_SEARCH = 0x384;
    
    /**
     * Message codes for mHandler; checkCondition posts mSTATE_MAKE_QUERY instead of calling
     * makeQuery directly.
     */
    private final int mSTATE_CHECK_CONDITION = 0x64;
    
    private final int mSTATE_MAKE_QUERY = 0xC8;
    
    private final int mSTATE_MAKE_LOCAL_QUERY = 0x12C;
    
    private final int mSTATE_RETURN_RESULT = 0x190;
    
    private final int mSTATE_FINISH = 0x1F4;
    
    private Context mContext = null;
    
    private RequestSearchListener mListener = null;
    
    /**
     * The last search started; it is never reset to null, so isOnProcessing asks whether it is
     * still alive.
     */
    private Thread mSearchThread = null;

    /**
     * Forwards both result forms unchanged to the caller's listener, without switching threads.
     */
    private InternalSearchListener mInternalListener = new InternalSearchListener() {
        @Override
        public void onResult(String trigger, ArrayList<SimpleCityInfo> infoList, int error) {
            mListener.onResult(trigger, infoList, error);
        }
        
        @Override
        public void onResult(String[] trigger, ArrayList<SimpleCityInfo> infoList, int error) {
            mListener.onResult(trigger, infoList, error);
        }
    };
    
    public RequestSearchWorker(Context context, RequestSearchListener l) {
        mContext = context;
        mListener = l;
        
        // Called once per worker, before any search can be posted.
        RequestDbSearchRunnable.prepare(mContext);
    }
    
    /**
     * Created without a looper argument, so it uses the looper of the constructing thread, which
     * must have one.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case mSTATE_CHECK_CONDITION:
                    checkCondition((String) msg.obj, msg.arg1);
                    break;
                case mSTATE_MAKE_QUERY:
                    makeQuery((String) msg.obj, msg.arg1);
                    break;
                case mSTATE_MAKE_LOCAL_QUERY:
                    makeQuery((String[]) msg.obj, msg.arg1);
                    break;
                case mSTATE_FINISH:
                    stopSearchThread();
                    break;
                default:
                    break;
            }
        }
    };
    
    public void requestSearch(String stringForQuery, int searchType) {
        // A null or empty query never reaches the handler: the listener gets an empty list and
        // code 700 at once, on the calling thread.
        if (stringForQuery == null || "".equalsIgnoreCase(stringForQuery)) {
            mListener.onResult(stringForQuery, new ArrayList<SimpleCityInfo>(), 700);
        } else {
            Message msg = Message.obtain(mHandler, mSTATE_CHECK_CONDITION, searchType, 0, stringForQuery);
            mHandler.sendMessage(msg);
        }
    }
    
    public void requestSearch(String[] trigger) {
        // A trigger array skips the network check and goes straight to a local search; only null
        // is rejected, so empty arrays are posted.
        if (trigger == null) {
            mListener.onResult(trigger, new ArrayList<SimpleCityInfo>(), 700);
        } else {
            Message msg = Message.obtain(mHandler, mSTATE_MAKE_LOCAL_QUERY, 0, 0, trigger);
            mHandler.sendMessage(msg);
        }
    }
    
    public void stopQuery() {
        // Posted, not run directly, so it takes effect after requests already queued on the
        // handler.
        mHandler.sendEmptyMessage(mSTATE_FINISH);
    }
    
    /**
     * step to check the conditions to process search.
     */
    private void checkCondition(String stringForQuery, int searchType) {
        // Network is checked when the message is handled, not when requestSearch was called.
        if (Utils.isNetworkAvailable(mContext)) {
            Message msg = Message.obtain(mHandler, mSTATE_MAKE_QUERY, searchType, 0, stringForQuery);
            mHandler.sendMessage(msg);
        } else {
            mListener.onResult(stringForQuery, new ArrayList<SimpleCityInfo>(),
                    WeatherStatus.NETWORK_UNAVAILABLE);
        }
    }
    
    /**
     * Interrupts any earlier search before the new thread replaces it in mSearchThread.
     */
    private void makeQuery(String stringForQuery, int searchType) {
        // +++ make thread
        stopSearchThread();
        mSearchThread = makeNewThread(stringForQuery, searchType);
        mSearchThread.start();
        // --- make thread
    }
    
    private void makeQuery(String[] trigger, int searchType) {
        // A search still running is stopped first, as for a query string.
        stopSearchThread();
        mSearchThread = new Thread(
                new RequestDbSearchRunnable(mContext.getApplicationContext(), trigger, mInternalListener));
        mSearchThread.start();
    }
    
    /**
     * Stops the running search, if any; a stopped SearchThread reports nothing.
     */
    private void stopSearchThread() {
        // Plain Thread wrappers around RequestDbSearchRunnable are only interrupted; only
        // SearchThread instances also drop their listener.
        if (mSearchThread != null) {
            mSearchThread.interrupt();
            if (mSearchThread instanceof SearchThread) {
                ((SearchThread) mSearchThread).clearListener();
            }
        }
    }
    
    private SearchParsingType.ParsingType getParseType(int searchType) {
        // Example: 0x384 maps to complete parsing, while an unknown value such as 0 falls back to
        // partial.
        switch (searchType) {
            case sTYPE_PARTIAL_SEARCH:
                return SearchParsingType.ParsingType.TYPE_PARSE_PARTIAL_SEARCH;
            case sTYPE_COMPLETE_SEARCH:
                return SearchParsingType.ParsingType.TYPE_PARSE_COMPLETE_SEARCH;
            default : 
                return SearchParsingType.ParsingType.TYPE_PARSE_PARTIAL_SEARCH;
        }
    }
    
    /**
     * create thread by service option(country, cp)
     */
    private Thread makeNewThread(String stringForQuery, int searchType) {
        Thread thread = null;
        // For a query string, KWN uses the local city list for partial search and
        // SearchThreadForKW otherwise; WN always uses SearchThreadForWN; any other provider uses
        // the local list only for partial search when isTargetedAtTheKorea is true, else
        // SearchThreadForAccu. Since only sTYPE_PARTIAL_SEARCH counts as partial here, an unknown
        // type such as 0 builds SearchThreadForAccu with partial parsing in the default branch.
        switch (Utils.getWeatherCP(mContext)) {
            case WEATHER_CP_KWN:
                // KW의 city list를 이용해 검색.
                if (searchType == sTYPE_PARTIAL_SEARCH) {
                    thread = new Thread(new RequestDbSearchRunnable(mContext.getApplicationContext(), stringForQuery,
                            true, mInternalListener));
                } else {
                    // 완성도 있는 결과를 얻기위한 search.
                    thread = new SearchThreadForKW(mContext, mInternalListener, stringForQuery, getParseType(searchType));
                }
                break;
            case WEATHER_CP_WN:
                thread = new SearchThreadForWN(mContext, mInternalListener, stringForQuery, getParseType(searchType));
                break;
            default:
                if (searchType == sTYPE_PARTIAL_SEARCH && Utils.isTargetedAtTheKorea()) {
                    thread = new Thread(new RequestDbSearchRunnable(mContext.getApplicationContext(), stringForQuery,
                            true, mInternalListener));
                } else {
                    // 완성도 있는 결과를 얻기위한 search.
                    thread = new SearchThreadForAccu(mContext, mInternalListener, stringForQuery,
                            getParseType(searchType));
                }
                break;
        }

        return thread;
    }
    
    public boolean isOnProcessing() {
        // false before any search and after the last started thread has ended.
        return (mSearchThread == null) ? false : mSearchThread.isAlive();
    }
}
