package com.lge.sizechangable.weather.platform.fetcher;

/**
 * Result of StreamFetcher.fetchStreamFromServer; FAIL covers timeouts and any other exception.
 */
public enum StreamFetcherStatus {
    /** fetch success */
    SUCCESS,
    /** fetch fail */
    FAIL,
};
