/*
 * Runs a city search against a remote service in passes: makeQueryToServer builds a query URL from
 * mKey and mType, saves the response to a local file, and then parseQuerriedFile reads that file
 * into mWInfoList. When a pass yields nothing, finishThread changes mType and posts another query
 * message to mHandler. mType, mTryCounter and mWInfoList therefore carry state from one pass to
 * the next.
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

public class SearchThreadForWN extends SearchThread {

	/**
	 * Counts the passes that returned nothing; finishThread stops retrying once it reaches 3.
	 */
	private int mTryCounter = 0;

	public SearchThreadForWN(Context context, InternalSearchListener listener, String key, ParsingType type) {
		super(context, listener, key, type);
	}

	@Override
	protected URL makeQueryStatement() {

		URL queryStatement = null;
		StringBuilder urlStatement = new StringBuilder();
		// Complete-search types query by exact location with a numeric language id; every other
		// type queries by partial text with a language string.
		switch (this.mType) {
		case TYPE_PARSE_COMPLETE_SEARCH:
		case TYPE_PARSE_COMPLETE_SEARCH_RETRY:
			try {
				urlStatement.append("http://weathernews.jp/v/LG/exactSearch.cgi").append("?location=").append(URLEncoder.encode(mKey, "UTF-8")).append("&langid=")
						.append(Utils.getDefaultLanguageInt());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			break;
		default:
			try {
				urlStatement.append("http://weathernews.jp/v/LG/partialSearch.cgi").append("?q=").append(URLEncoder.encode(mKey, "UTF-8")).append("&language=")
						.append(Utils.getDefaultLanguageString());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			break;

		}

		// A malformed URL yields null, and makeQueryToServer then skips the fetch.
		try {
			queryStatement = new URL(urlStatement.toString());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return queryStatement;
	}

	@Override
	protected void makeQueryToServer() {
		URL url = makeQueryStatement();
		if (url != null) {
			// Writes the response under the same file name that parseQuerriedFile reads back, and
			// keeps the fetch status in mState.
			mState = StreamFetcher.fetchStreamFromServer(mContext, url, "search_city_KW.xml");
		}
		super.makeQueryToServer();
	}

	@Override
	protected void parseQuerriedFile() {
		// A new list on each pass, so finishThread judges only this pass's results.
		mWInfoList = new ArrayList<>();
		InputStream in = null;

		int parserType = SearchParserForWN.sTYPE_PARSE_JSON;
		SearchParser parser = new SearchParserForWN();
		in = StreamFetcher.getInputStreamFromFile(mContext, "search_city_KW.xml");
		// Complete-search responses are parsed as XML and all others as JSON; the parser is called
		// the same way in both branches.
		switch (this.mType) {
		case TYPE_PARSE_COMPLETE_SEARCH:
		case TYPE_PARSE_COMPLETE_SEARCH_RETRY:
			parserType = SearchParserForWN.sTYPE_PARSE_XML;
			parser.parseData(in, mWInfoList, parserType);
			break;
		default:
			parser.parseData(in, mWInfoList, parserType);
			break;
		}
		super.parseQuerriedFile();
	}

	@Override
	protected void finishThread() {
		if (mWInfoList == null || mWInfoList.isEmpty()) {
			// No result: retry, then switch the search type, then retry again before giving up.
			switch (mTryCounter) {
			// Starting from TYPE_PARSE_COMPLETE_SEARCH, counter 0 gives COMPLETE_SEARCH_RETRY, 1
			// gives PARTIAL_SEARCH, 2 gives PARTIAL_SEARCH_RETRY, and at 3 the thread finishes, so
			// there are at most four queries.
			case 0:
			case 2:
				moveToRetryStep();
				break;
			case 1:
				toggleSearchType();
				break;
			case 3:
				super.finishThread();
				return;
			}
			mTryCounter++;
			mHandler.sendEmptyMessage(mMAKE_QUERY_TO_SERVER);

		} else {
			super.finishThread();
		}
	}

	private void toggleSearchType() {
		switch (this.mType) {
		case TYPE_PARSE_COMPLETE_SEARCH_RETRY:
			this.mType = ParsingType.TYPE_PARSE_PARTIAL_SEARCH;
			break;
		case TYPE_PARSE_PARTIAL_SEARCH_RETRY:
			this.mType = ParsingType.TYPE_PARSE_COMPLETE_SEARCH;
			break;
		default:
			WLog.w(mTAG, "Wrong Parsing Type in toggleSearchType() : " + this.mType + " in step " + mTryCounter);
			break;
		}

	}

	private void moveToRetryStep() {
		switch (this.mType) {
		case TYPE_PARSE_COMPLETE_SEARCH:
			this.mType = ParsingType.TYPE_PARSE_COMPLETE_SEARCH_RETRY;
			break;
		case TYPE_PARSE_PARTIAL_SEARCH:
			this.mType = ParsingType.TYPE_PARSE_PARTIAL_SEARCH_RETRY;
			break;
		// Any other type, such as a retry type at counter 0, only logs and leaves mType unchanged,
		// so the next pass repeats the same query.
		default:
			WLog.w(mTAG, "Wrong Parsing Type in moveToRetryStep() : " + this.mType + " in step " + mTryCounter);
			break;
		}

	}

}
