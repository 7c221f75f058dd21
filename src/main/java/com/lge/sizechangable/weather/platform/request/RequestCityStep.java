/*
 * Declares the step codes of a city request and its result states (success, failure, location
 * failures, cancel), plus the two step methods an implementer provides.
 */
package com.lge.sizechangable.weather.platform.request;

public interface RequestCityStep {

    int STEP1_START_BY_GEO_LOCATION = 1000;
    int STEP1_2_GET_LOCID_WITH_GEOINFO = 2000;
    int STEP2_START_BY_LOCATION_ID = 3000;

    int STATE_SUCCESS = 6000;
    int STATE_FAIL = 8000;
    int STATE_FAIL_TO_GET_LOCATION = 7000;
    int STATE_FAIL_TO_GET_LOCATION_NO_PERMISSION = 7100;
    int STATE_CANCEL = 9000;

    void getLocationIdWithGeoLocation();

    void getWeatherInfoWithLocationId();
}
