/*
 * Holds a city's location fields as strings defaulting to "NA" and builds two display labels from
 * them, leaving out parts that are null, "NA", empty or the same as the city name.
 */
package com.lge.sizechangable.weather.platform.dataholder;

public class SimpleCityInfo {
    public String mRowId = "NA";
    public String mLocationID = "NA";
    public String mCityIndex = "NA";
    public String mCityName = "NA";
    public String mDistrict = "NA"; // 시군구
    public String mAdminArea = "NA"; // 도
    public String mSupplementalAdminAreas = "NA"; // 지역(특별시, 광역시 등)
    public String mCountry = "NA";
    public String mLocale = "NA";
    public String mCurrentLocation = "false"; // 현재 위치 여부

    /**
     * District and city are joined with a space only when the district is usable and differs from
     * the city ignoring case: district "Gangnam-gu" with city "Seoul" gives "Gangnam-gu Seoul",
     * but district "Seoul" gives just "Seoul".
     */
    public String getDistrictAndCity() {
        return (mDistrict != null && !mCityName.equalsIgnoreCase(mDistrict)
                && !"NA".equalsIgnoreCase(mDistrict) && !"".equalsIgnoreCase(mDistrict))
                ? mDistrict + " " + mCityName : mCityName;
    }

    public String getAdminAndCountry() {
        String adminAndCountry = "";
        if (mSupplementalAdminAreas != null && !"NA".equalsIgnoreCase(mSupplementalAdminAreas)
                && !"".equalsIgnoreCase(mSupplementalAdminAreas) && !mCityName.equalsIgnoreCase(mSupplementalAdminAreas)) {
            adminAndCountry = mSupplementalAdminAreas + ", ";
        }
        // The admin area is also dropped when it equals the supplemental area ignoring case, so
        // "Busan", "Busan", "Korea" yields "Busan, Korea"; the country is appended unchecked.
        if (mAdminArea != null && !mAdminArea.equalsIgnoreCase(mCityName) && !"NA".equalsIgnoreCase(mAdminArea)
                && !"".equalsIgnoreCase(mAdminArea)
                && mSupplementalAdminAreas != null
                && !mSupplementalAdminAreas.equalsIgnoreCase(mAdminArea)) {
            adminAndCountry += mAdminArea + ", ";
        }
        return adminAndCountry + mCountry;
    }

}
