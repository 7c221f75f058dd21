/*
 * Runs one city search as a small state machine on its own Looper thread. run() creates a Handler
 * bound to this thread and posts the first step; each handled message runs one step, which posts
 * the next. The steps go from query, to parse on success, to finish, and any step becomes a cancel
 * if the thread was interrupted. Subclasses build the URL, fetch into mState and fill mWInfoList,
 * then call the base step to move on. The loop ends when finishThread or finishByCancel quits the
 * looper after the listener gets the result.
 */
package com.lge.sizechangable.weather.platform.search;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lge.sizechangable.weather.export.WeatherStatus;
import com.lge.sizechangable.weather.platform.dataholder.SimpleCityInfo;
import com.lge.sizechangable.weather.platform.fetcher.StreamFetcherStatus;
import com.lge.sizechangable.weather.platform.search.SearchParsingType.ParsingType;

import java.net.URL;
import java.util.ArrayList;

public abstract class SearchThread extends Thread {

    /** TAG */
    protected final String mTAG = "SearchThr";
    /** Base Messages */
    protected final int mMAKE_QUERY_TO_SERVER = 10; 
    /** Base Messages */
    protected final int mPARSE_QUERRIED_FILE = 20; 
    /** Base Messages */
    protected final int mFINISH_PROCESS = 30; 
    /** Base Messages */
    protected final int mFINISH_BY_CANCEL = 40;
    
    /** Search result call back Listener reference */
    protected InternalSearchListener mListener = null;
    /** Current query strings */
    protected String mKey = "";
    /** Current query parsing type */
    protected ParsingType mType = ParsingType.TYPE_PARSE_PARTIAL_SEARCH;
    /** Application context */
    protected Context mContext = null;
    /** weather data list */
    protected ArrayList<SimpleCityInfo> mWInfoList = null;
    /** Whether the search was canceled */
    private boolean isCanceled = false;
    /** query status */
    protected StreamFetcherStatus mState = StreamFetcherStatus.FAIL; 
    /** Handler bound to this thread's looper */
    protected Handler mHandler = null;
    
    /**
     * Search Thread
     * 
     * @param context Application context
     * @param listener result callback
     * @param key query keyword
     * @param type search type
     */
    public SearchThread(Context context, InternalSearchListener listener, String key,  ParsingType type) {
        mContext = context;
        mListener = listener;
        mKey = key;
        mType = type;
    }
    
    @Override
    public void run() {
        // Must come before the Handler is created, since new MyHandler() binds to this thread's
        // looper.
        Looper.prepare();
        
        mHandler = new MyHandler();
        mHandler.sendEmptyMessage(mMAKE_QUERY_TO_SERVER);
                
        // Blocks here handling messages until a finish step quits the looper.
        Looper.loop();
        
        super.run();
    }
    
    protected void makeQueryToServer() {
        Message msg = null;
        // mState stays FAIL unless a subclass fetch changed it, so a failed or skipped fetch goes
        // straight to finishing.
        switch(mState) {
        case SUCCESS:
            msg = mHandler.obtainMessage(mPARSE_QUERRIED_FILE);
            break;
            
        case FAIL:
        default:
            if(mListener != null) {
                msg = mHandler.obtainMessage(mFINISH_PROCESS);
            } else {
                // With no listener, finishThread runs directly here instead of through a
                // FINISH_PROCESS message.
                finishThread();
                return;
            }
            break;
        }
        sendMessage(msg);
    }
    
    /**
     * parse wQuerried file
     */
    protected void parseQuerriedFile() {
        Message msg = mHandler.obtainMessage(mFINISH_PROCESS);
        sendMessage(msg);
    }
    
    private void sendMessage(Message msg) {
        if(msg != null) {
            // If another thread has interrupted this one, the next step is turned into a cancel.
            checkInterrupted(msg);        
            // After a cancel nothing more is posted, so a step still running after finishByCancel
            // cannot restart the chain.
            if(!isCanceled) {
                mHandler.sendMessage(msg);
            }
        }
    }
    
    private void checkInterrupted(Message msg) {
        if(isInterrupted()) {
            msg.what = mFINISH_BY_CANCEL;
        }
    }
    
    protected void finishThread() {
        if(mListener != null) {
            // A null list (no parse happened) and an empty one both report SERVER_UNAVAILABLE.
            if(mWInfoList != null && !mWInfoList.isEmpty()) {
                mListener.onResult(mKey, mWInfoList, WeatherStatus.OK);
            } else {
                mListener.onResult(mKey, mWInfoList, WeatherStatus.SERVER_UNAVAILABLE);
            }
        }
        // Drops pending steps so nothing already queued runs before the looper stops.
        mHandler.removeMessages(mMAKE_QUERY_TO_SERVER);
        mHandler.removeMessages(mPARSE_QUERRIED_FILE);
        Looper.myLooper().quit();
    }
    
    protected void finishByCancel() {
        // Set before quitting so sendMessage refuses any further posts.
        isCanceled = true;
        Looper.myLooper().quit();
        if(mListener != null) {
            mListener.onResult(mKey, mWInfoList, WeatherStatus.CANCELED);
        }
    }
    
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case mMAKE_QUERY_TO_SERVER:
                makeQueryToServer();
                break;
        
            case mPARSE_QUERRIED_FILE:
                parseQuerriedFile();
                break;
                
            case mFINISH_PROCESS:
                finishThread();
                break;
                
            case mFINISH_BY_CANCEL:
            // Any unknown what value is handled as a cancel.
            default:
                finishByCancel(); // forced stop
                break;
            }
            super.handleMessage(msg);
        }
    }
    
    /**
    * Clear Listener
    */
    public void clearListener() {
       mListener = null;
    }
    
    /**
     * @return the query URL, or null if it cannot be built
     */
    protected abstract URL makeQueryStatement();
}
