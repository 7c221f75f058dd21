/*
 * Names the two kinds of request: whole update and single update.
 */
package com.lge.sizechangable.weather.platform.request;

public class RequestThreadType {
    public enum ThreadType {
        REQUEST_TYPE_WHOLE_UPDATE, REQUEST_TYPE_SINGLE_UPDATE
    }
}
