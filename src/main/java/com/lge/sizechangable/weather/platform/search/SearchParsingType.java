/*
 * Names four search modes, complete or partial, each with a retry variant; the search threads
 * switch on them to choose the endpoint and the query language.
 */
package com.lge.sizechangable.weather.platform.search;

/**
 *  SearchParsingType
 */
public class SearchParsingType {

    public enum ParsingType {
        /** TYPE_PARSE_COMPLETE_SEARCH     */
        TYPE_PARSE_COMPLETE_SEARCH,
        /** TYPE_PARSE_COMPLETE_SEARCH_RETRY   */
        TYPE_PARSE_COMPLETE_SEARCH_RETRY, 
        /** TYPE_PARSE_PARTIAL_SEARCH  */
        TYPE_PARSE_PARTIAL_SEARCH, 
        /** TYPE_PARSE_PARTIAL_SEARCH_RETRY    */
        TYPE_PARSE_PARTIAL_SEARCH_RETRY
    }
}
