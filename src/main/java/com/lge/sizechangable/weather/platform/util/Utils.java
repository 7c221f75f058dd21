/*
 * Static helpers for weather code: device-target checks read from system properties, network and
 * location state, weather-provider selection, unit and wind-direction conversions, mapping the
 * locale to a provider language code, building a search regex, launcher and widget queries, theme
 * lookups, preference storage and file reading. Two pieces of static state are shared across
 * calls. The first is the provider cached in sWeatherCP, which getWeatherCP fills on first use and
 * changeCP rotates. The second is the wind-direction map, built on first lookup. Launcher checks
 * start from getCurrentLauncherPackageName, and the setup agreement check runs getStringFromFile,
 * then convertStreamToString, then checkLastAgreement.
 */
package com.lge.sizechangable.weather.platform.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.lge.sizechangable.weather.platform.R;
import com.lge.sizechangable.weather.platform.backup.WeatherBackupAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

public class Utils {

    /**
     * Weather providers, each carrying the name string that getCPName returns. WEATHER_CP_UNKNOWN
     * must stay last, because changeCP uses its ordinal as the size of the rotation.
     */
    public enum WeatherCP {
        WEATHER_CP_KWN("weathernewskr"),
        WEATHER_CP_ACCU("accuweather"),
        WEATHER_CP_WN("weathernews"),
        WEATHER_CP_UNKNOWN("unknown");

        private final String mCpName;

        WeatherCP(final String cpName) {
            mCpName = cpName;
        }

        public String getCPName() {
            return mCpName;
        }
    };

    public static final int REQUEST_CHECK_SETTINGS = 100;
    private static final String TAG = "Utils";
    /**
     * Provider cache shared by every caller. UNKNOWN means "not chosen yet", and getWeatherCP
     * replaces it on first use.
     */
    private static WeatherCP sWeatherCP = WeatherCP.WEATHER_CP_UNKNOWN;
    /**
     * Maps 22.5-degree sector indexes 0..16 to string resource ids. It stays null until the first
     * wind-direction conversion builds it.
     */
    private static HashMap<Integer, Integer> swindDirectionStringMap = null;
    public static final String ACCUWEATHER_API_KEY = "YOUR_ACCUWEATHER_API_KEY";
    private static final String DATA_PATH = "/data";
    /**
     * Upper bound, 10 MiB (10485760 bytes), on the low-storage boundary used by getStateLowMemory.
     */
    private static final int sDefaultTrashHolder = 10 * 1024 * 1024;
    private static final String ASSET_DB_VERSION = "asset_db_version";
    public final static String ACTION_SETUP_WIZARD_FINISHED = "com.lge.setup_wizard.AUTORUNON";

    /**
     * Walks every network the ConnectivityManager reports and returns true at the first Wi-Fi,
     * mobile or Bluetooth entry that is connected. Any other type, a null manager or a null array
     * gives false.
     */
    private static boolean dataNetworkAvailable(Context context) {
        ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cManager != null) {
            NetworkInfo[] info = cManager.getAllNetworkInfo();
            if (info != null) {
                for (NetworkInfo networkInfo : info) {
                    if (networkInfo != null
                            && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                            || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE || networkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH)) {
                        if (networkInfo.isConnected()) {
                            WLog.d(TAG, "Network type : " + networkInfo.getType() + " - " + networkInfo.getState());
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public static String getTarget_country() {
        // Reads the vendor-prefixed property when the platform type is "lamplite" or the OS is
        // Android P or newer, and the older property otherwise. An unset property comes back as an
        // empty string.
        final String cntCode = (Objects.equals("lamplite", SystemProperties.get("ro.vendor.lge.platform.type", ""))
            || Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            ? SystemProperties.get("ro.vendor.lge.build.target_country")
            : SystemProperties.get("ro.build.target_country");
        return cntCode;
    }

    public static String getTarget_operator() {
        // Same property-selection rule as getTarget_country, applied to the operator code.
        final String msgOptCode = (Objects.equals("lamplite", SystemProperties.get("ro.vendor.lge.platform.type", ""))
            || Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            ? SystemProperties.get("ro.vendor.lge.build.target_operator")
            : SystemProperties.get("ro.build.target_operator");
        return msgOptCode;
    }

    public static boolean isTargetedAtTheKorea() {
        final String cntCode = getTarget_country();
        // Case-insensitive, so "kr" and "KR" both count.
        return "KR".equalsIgnoreCase(cntCode);
    }

    public static boolean isNetworkAvailable(Context context) {
        return dataNetworkAvailable(context);
    }

    public static boolean isLocationModeAvailable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // True when either the network or the GPS provider is enabled. isLocationAccuracyEnabled
        // below requires both.
        return (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    public static boolean isLocationAccuracyEnabled(Context con) {
        LocationManager locationManager = (LocationManager) con.getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        WLog.d(TAG, "isLocationAccuracyEnabled : " + (isGpsProviderEnabled && isNetworkProviderEnabled)
                + ", isGpsProviderEnabled : " + isGpsProviderEnabled + ", isNetworkProviderEnabled : "
                + isNetworkProviderEnabled);
    
        return isGpsProviderEnabled && isNetworkProviderEnabled;
    }

    public static boolean getRestoreStatus() {
        return WeatherBackupAgent.getRestoreStatus();
    }

    /**
     * Returns the cached provider once one is set. The context argument is not read. On the first
     * call the cache is set to WEATHER_CP_ACCU, so this never returns UNKNOWN.
     */
    public static WeatherCP getWeatherCP(Context context) {

        if (sWeatherCP != WeatherCP.WEATHER_CP_UNKNOWN) {
            return sWeatherCP;
        }

        sWeatherCP = WeatherCP.WEATHER_CP_ACCU;

        return sWeatherCP;
    }

    private static boolean isTargetedAtTheJapan() {
        final String cntCode = getTarget_country();
        // Unlike the Korea check, this comparison is case-sensitive.
        return "JP".equals(cntCode);
    }

    public static String getWeatherCPStr(Context context) {
        WeatherCP cp = getWeatherCP(context);
        return cp.getCPName();
    }

    /**
     * Picks a log label by provider: KWN gives "lat", WN gives "slat", and ACCU or anything else
     * keeps "geoposition".
     */
    public static String setLogName(Context context) {
        String logName = "geoposition";

        switch (getWeatherCP(context)) {
            case WEATHER_CP_KWN:
                logName = "lat";
                break;
            case WEATHER_CP_WN:
                logName = "slat";
                break;
            default:
                break;
        }

        return logName;
    }

    public static void changeCP() {
        // Rotates through the three real providers by taking modulo UNKNOWN's ordinal (3). KWN(0)
        // goes to ACCU, ACCU(1) to WN, WN(2) back to KWN. If nothing is cached yet, UNKNOWN(3)
        // gives 4 % 3 = 1, which is ACCU.
        sWeatherCP = WeatherCP.values()[(sWeatherCP.ordinal() + 1) % WeatherCP.WEATHER_CP_UNKNOWN
                .ordinal()];
    }

    /**
     * Reads characters in 1024-char chunks until read returns -1, using the platform default
     * charset. On an IOException the stack trace is printed and null is returned instead of
     * partial text.
     */
    public static String getStringFromStream(InputStream is) {
        String result = null;
        InputStreamReader isr = new InputStreamReader(is);
        try {
            final int BUF_SIZE = 1024;
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[BUF_SIZE];
            int size;

            while ((size = isr.read(buf)) != -1) {
                sb.append(buf, 0, size);
            }

            result = sb.toString();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static boolean isTablet(Context context) {
        // Decided only from the build characteristics property. The context argument is not read.
        return "tablet".equalsIgnoreCase(SystemProperties.get("ro.build.characteristics"));
    }

    public static boolean isPhoneUi(Context context) {
        // Reads a resource integer, so the answer follows the resource qualifiers of the current
        // configuration.
        return context.getResources().getInteger(R.integer.isPhoneUi) == 1;
    }

    /**
     * Each converter parses the string as a double, so a non-numeric input throws
     * NumberFormatException. The result is formatted to two decimals with Locale.ENGLISH, which
     * keeps a '.' separator whatever the device locale. Example: "212" gives 180 * 0.555556 =
     * 100.00008, which formats as "100.00".
     */
    public static String convertFromFahrenheitToCelsius(String fValueStr) {
        return String.format(Locale.ENGLISH,"%.2f", (Double.parseDouble(fValueStr) - 32) * 0.555556);
    }

    public static String convertFromCelsiusToFahrenheit(String cValueStr) {
        // Example: "100" gives 100 * 1.8 + 32 = 212, formatted as "212.00".
        return String.format(Locale.ENGLISH,"%.2f", (Double.parseDouble(cValueStr) * 1.8 + 32));
    }

    public static String converFromKMeterPerHourToMeterPerSec(String kmValue) {
        // Example: "36" gives 36 * 0.27778 = 10.00008, formatted as "10.00".
        return String.format(Locale.ENGLISH,"%.2f", Double.parseDouble(kmValue) * 0.27778);
    }

    public static String converFromKMeterPerHourToMilePerHour(String kmValue) {
        return String.format(Locale.ENGLISH,"%.2f", Double.parseDouble(kmValue) * 0.6215);
    }

    public static String convertFromMilesPerHourToMeterPerSec(String milesValue){
        return String.format(Locale.ENGLISH,"%.2f", Double.parseDouble(milesValue) * 0.447);
    }

    public static String converFromMeterPerSecToKMeterPerHour(String meterValue) {
        return String.format(Locale.ENGLISH,"%.2f", Double.parseDouble(meterValue) * 3.6);
    }

    public static String getDefaultLanguageString() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Case-insensitive lookup of the operator code in a resource array. A missing array is
     * swallowed and treated as false.
     */
    public static boolean isManualUpdateOperator(Context context) {
        final String cntCode = getTarget_operator();
        boolean manualUpdateOptSupport = false;
        try {
            manualUpdateOptSupport = isExistInStringArray(cntCode, context.getResources().getStringArray(R.array.entries_manual_update_operators));
        } catch (Resources.NotFoundException e) {
        }
        return manualUpdateOptSupport;
    }

    /**
     * Starts from the device language and checks it against the supported-codes array; a missing
     * array counts as unsupported. "iw" and "in" are rewritten to "he" and "id" and forced to
     * supported. Chinese gets a country suffix before the support check, so "zh" on a TW locale
     * becomes "zh-tw" only if "zh" itself was listed. Any unsupported result collapses to "en".
     */
    public static String getAccuSupportedLanguageString(Context context) {
        boolean accuLangaugeSupported = false;
        String languageCode = Locale.getDefault().getLanguage();
        try {
            accuLangaugeSupported = isExistInStringArray(languageCode, context.getResources()
                    .getStringArray(R.array.entries_accu_supported_languagecodes));
        } catch (Resources.NotFoundException e) {
        }

        if (languageCode.equalsIgnoreCase("iw")) {
            languageCode = "he";
            accuLangaugeSupported = true;
        } else if (languageCode.equalsIgnoreCase("in")) {
            languageCode = "id";
            accuLangaugeSupported = true;
        }

        if (languageCode.equalsIgnoreCase("zh")) {
            languageCode = appendCountryCode(languageCode);
        }

        if (!accuLangaugeSupported) {
            languageCode = "en";
        }

        return languageCode;
    }

    private static String appendCountryCode(String origin) {
        final String ORIGINAL_COUNTRY_CODE = "zh";
        String result = origin;
        // Only the bare "zh" code is extended. The suffix is added only for the four country codes
        // isValidCountryCode accepts, so "zh" with any other country stays "zh".
        if (origin != null && ORIGINAL_COUNTRY_CODE.equalsIgnoreCase(origin)) {
            if (isValidCountryCode()) {
                result += "-" + Locale.getDefault().getCountry().toLowerCase();
            }
        }
        return result;
    }

    private static boolean isValidCountryCode() {
        String[] validCountryCodes = { "cn", "tw", "sg", "hk" };
        String deviceCode = Locale.getDefault().getCountry();
        boolean result = false;
        for (String code : validCountryCodes) {
            if (code.equalsIgnoreCase(deviceCode)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Case-insensitive membership test. A null string or a null array gives false rather than
     * throwing.
     */
    private static boolean isExistInStringArray(String str, String[] strArr) {
        boolean isExistString = false;
        if (str == null || strArr == null) {
            return isExistString;
        }

        for (String code : strArr) {
            if (str.equalsIgnoreCase(code)) {
                isExistString = true;
                break;
            }
        }
        return isExistString;
    }

    public static int getDefaultLanguageInt() {
        String currentLanguage = Locale.getDefault().getLanguage();
        // Returns fixed codes: 30 for Korean, 29 for Japanese, and 1 for every other language.
        if (currentLanguage.equalsIgnoreCase("ko")) {
            return 30;
        } else if (currentLanguage.equalsIgnoreCase("ja")) {
            return 29;
        } else {
            return 1;
        }
    }

    public static String getProperWindDirection(Context context, String degree) {
        return convertToWindDirectionString(context, degree);
    }

    /**
     * Shifts by half a sector (11.25 degrees) and divides by 22.5, so the floor is the compass
     * sector. For example, "100" gives 111.25 / 22.5 = 4.94, floor 4, which is E. "350" gives
     * 16.06, floor 16, which is N again. "-20" gives floor -1; no map entry exists, so the result
     * is "". A non-numeric string is logged and returns null.
     */
    private static String convertToWindDirectionString(Context context, String degree) {
        String retStr = null;

        // Built on first use. Later calls reuse the same map.
        if (swindDirectionStringMap == null) {
            initwindDirectionStringMap();
        }

        try {
            Double num = Double.parseDouble(degree);
            num = (num + 11.25) / 22.5;
            Integer resId = swindDirectionStringMap.get((int) Math.floor(num));
            if (resId == null) {
                retStr = "";
            } else {
                retStr = context.getString(resId);
            }
        } catch (NumberFormatException e) {
            WLog.i(TAG, "NumberFormatException");
        }

        return retStr;
    }

    /**
     * Seventeen entries for the 16 compass points. Index 16 repeats N, so degrees from 348.75 up
     * to just under 371.25 still land on north.
     */
    private static void initwindDirectionStringMap() {
        swindDirectionStringMap = new HashMap<Integer, Integer>();
        swindDirectionStringMap.put(0, R.string.sp_k_wind_dirction_N);
        swindDirectionStringMap.put(1, R.string.sp_k_wind_dirction_NNE);
        swindDirectionStringMap.put(2, R.string.sp_k_wind_dirction_NE);
        swindDirectionStringMap.put(3, R.string.sp_k_wind_dirction_ENE);
        swindDirectionStringMap.put(4, R.string.sp_k_wind_dirction_E);
        swindDirectionStringMap.put(5, R.string.sp_k_wind_dirction_ESE);
        swindDirectionStringMap.put(6, R.string.sp_k_wind_dirction_SE);
        swindDirectionStringMap.put(7, R.string.sp_k_wind_dirction_SSE);
        swindDirectionStringMap.put(8, R.string.sp_k_wind_dirction_S);
        swindDirectionStringMap.put(9, R.string.sp_k_wind_dirction_SSW);
        swindDirectionStringMap.put(10, R.string.sp_k_wind_dirction_SW);
        swindDirectionStringMap.put(11, R.string.sp_k_wind_dirction_WSW);
        swindDirectionStringMap.put(12, R.string.sp_k_wind_dirction_W);
        swindDirectionStringMap.put(13, R.string.sp_k_wind_dirction_WNW);
        swindDirectionStringMap.put(14, R.string.sp_k_wind_dirction_NW);
        swindDirectionStringMap.put(15, R.string.sp_k_wind_dirction_NNW);
        swindDirectionStringMap.put(16, R.string.sp_k_wind_dirction_N);
    }

    public static boolean isRTLLocale() {
        String locale = Locale.getDefault().getLanguage();
        // Compares the language code. Java's Locale reports Hebrew as "iw", which is why that code
        // is listed instead of "he".
        return locale != null && (locale.equals("iw") || locale.equals("ar") || locale.equals("fa") || locale.equals("ku"));
    }

    public static Drawable changeDrawableColor(Drawable unwrappedDrawable, int color) {
        // Using the same color as both multiply and add tints the drawable. The passed drawable is
        // changed in place, and that same instance is returned.
        ColorFilter colorFilter = new LightingColorFilter(color, color);
        unwrappedDrawable.setColorFilter(colorFilter);
        return unwrappedDrawable;
    }

    /**
     * Returns null for a null, empty or all-whitespace filter. Otherwise the filter is lowercased,
     * and each Hangul initial is replaced by the resource text for its syllable range. Parentheses
     * are escaped, and the regex is anchored to match at the start of the text or right after a
     * space. Example: "new (" becomes "^new \(| new \(".
     */
    public static Pattern getFilterPattern(String filter, Context context) {
        Pattern pt = null;
        if (TextUtils.isEmpty(filter) || filter.trim().length() == 0) {
            return pt;
        }
        StringBuilder sb = new StringBuilder();
        String s = filter.toLowerCase();

        // Map Hangul compatibility jamo to choseong, then choseong to a syllable range
        for (int i = 0; i < s.length(); i++) {
            int code = s.codePointAt(i);
            if (code >= 0x3131 && code <= 0x314E) {
                // Compatibility jamo are first turned into choseong by indexing the resource array
                // with the offset from 0x3131. The choseong check just below then applies to the
                // converted value.
                code = context.getResources().getIntArray(R.array.jaum_to_choseong_array)[code - 0x3131];
            }
            if (code >= 0x1100 && code <= 0x1112) {
                sb.append(context.getResources().getStringArray(
                        R.array.choseong_to_wanseong_range_array)[code - 0x1100]);
            } else {
                sb.append((char) code);
            }
        }

        String hangulNormalizedPattern = sb.toString();
        String leftParenthese = "(";
        String rightParenthese = ")";
        String parentheseNormalizedPattern = hangulNormalizedPattern;

        parentheseNormalizedPattern = parentheseNormalizedPattern.replace(
                leftParenthese, "\\" + leftParenthese);
        parentheseNormalizedPattern = parentheseNormalizedPattern.replace(
                rightParenthese, "\\" + rightParenthese);
        String normalizedPattern = parentheseNormalizedPattern;

        try {
            // Compile failures are logged at each normalisation stage, and null is returned
            // instead of throwing.
            pt = Pattern.compile("^" + normalizedPattern + "| " + normalizedPattern);
        } catch (Exception e) {
            e.printStackTrace();
            WLog.wh(TAG, "can't compile pattern. original = " + s);
            WLog.wh(TAG, "can't compile pattern. hangul = " + hangulNormalizedPattern);
            WLog.wh(TAG, "can't compile pattern. parenthese = " + parentheseNormalizedPattern);
        }
        return pt;
    }

    /**
     * Queries the current launcher's "favorites" table through the authority "<launcher
     * package>.settings". A row matches when the chosen column contains widgetPackage as a
     * substring. Any exception, including a null cursor failing at getColumnIndex, gives false,
     * and the cursor is closed in every path.
     */
    public static boolean isWidgetExistAtHome(Context context, String widgetPackage) {
        Cursor cursor = null;
        boolean result = false;
        String homePackage = getCurrentLauncherPackageName(context);
        String homeSettingAuthority = homePackage + ".settings";
        Uri contentUri = Uri.parse("content://" + homeSettingAuthority + "/favorites?notify=true");
        String matchColumn = "className";
        // Launchers that pass the version check store widgets under "appWidgetProvider". Other
        // launchers are matched on "className".
        if (isLGHome5CompatibleDefaultLauncher(context)) {
            matchColumn = "appWidgetProvider";
        }

        try {
            cursor = context.getContentResolver().query(contentUri, null, null, null, null);
            int columnIndex = cursor.getColumnIndex(matchColumn);
            String columnNameToCheck = null;
            while (cursor.moveToNext()) {
                columnNameToCheck = cursor.getString(columnIndex);
                if (columnNameToCheck != null) {
                    if (columnNameToCheck.contains(widgetPackage)) {
                        result = true;
                        break;
                    }
                }
            }
        } catch (SQLiteException sqle) {
            sqle.printStackTrace();
            result = false;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Takes the last character of the package name as a version digit. A launcher-prefixed package
     * ending in "3" or a higher digit passes, one ending in "2" fails, and a non-digit ending
     * throws NumberFormatException and gives false.
     */
    public static boolean isLGHome5ComptiableLauncher(String launcherPackage) {
        boolean result = false;
        if (isLGHome(launcherPackage)) {
            String launcherVersion = launcherPackage.substring(launcherPackage.length() - 1);
            try {
                int version = Integer.parseInt(launcherVersion);
                if (version >= 3) {
                    result = true;
                }
            } catch (NumberFormatException e){
                result = false;
            }
        }
        return result;
    }

    public static boolean isLGHome(String launcherPackage) {
        return launcherPackage.startsWith("com.lge.launcher");
    }

    public static boolean isEasyHome(String launcherPackage) {
        return launcherPackage.equalsIgnoreCase("com.lge.easyhome");
    }

    public static boolean isAutoUpdateEnableAtHome(Context context) {
        // Short-circuits in order, so each widget check runs a full launcher-table query only when
        // the earlier checks were false.
        if (isWidgetExistAtHome(context, "com.lge.sizechangable.weather")
                || isWidgetExistAtHome(context, "com.lge.concierge")
                || isEasyHome(getCurrentLauncherPackageName(context))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Resolves the HOME intent with MATCH_DEFAULT_ONLY and returns that activity's package. The
     * result is not null-checked before its fields are read.
     */
    public static String getCurrentLauncherPackageName(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo.activityInfo.packageName;
    }

    public static boolean isLGHome5CompatibleDefaultLauncher(Context context) {
        String launcherPackage = getCurrentLauncherPackageName(context);
        return isLGHome5ComptiableLauncher(launcherPackage);
    }

    /**
     * Returns -1 for a null context and 0 when no version has been stored yet.
     */
    public static int getUsingDbAssetVersion(Context context) {
        if (null == context) {
            return -1;
        }
        SharedPreferences prefs = context.getSharedPreferences("com.lge.sizechangable.weather.platform_preferences",
                Context.MODE_PRIVATE);
        return prefs.getInt(ASSET_DB_VERSION, 0);
    }

    public static void setUsingDbAssetVersion(Context context, int version) {
        if (null == context) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("com.lge.sizechangable.weather.platform_preferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = null;
        try {
            prefsEditor = prefs.edit();
            prefsEditor.putInt(ASSET_DB_VERSION, version);
            // commit() writes synchronously, so a following getUsingDbAssetVersion sees the new
            // value.
            prefsEditor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getColorFromTheme(Context context, String colorName, int defaultColor) {
        // getIdentifier yields 0 when no such color exists in the "com.lge" package. getColor(0)
        // then throws NotFoundException, and defaultColor is returned.
        int resId = context.getResources().getIdentifier(colorName, "color", "com.lge");
        int appliedColor = defaultColor;

        try {
            appliedColor = context.getColor(resId);
            WLog.d(TAG, colorName + " : " + appliedColor);
        } catch (Resources.NotFoundException e) {
            WLog.e(TAG, "Resources.NotFoundException" + colorName);
        }
        return appliedColor;
    }

    public static boolean isAdditionalTheme(Context context) {
        boolean applied_additional_theme = false;
        // Same lookup pattern as getColorFromTheme. A missing resource leaves the result at false.
        int resId = context.getResources().getIdentifier("config_theme_is_additional",
                "bool", "com.lge");

        try {
            applied_additional_theme = context.getResources().getBoolean(resId);
            WLog.d(TAG, "applied_additional_theme : " + applied_additional_theme);
        } catch (Resources.NotFoundException e) {
            WLog.d(TAG, "Resources.NotFoundException config_theme_is_additional");
        }
        return applied_additional_theme;
    }

    public static void registerContentObserverifHasContentProvider(Context c,
             ContentResolver cr, Uri uri, boolean notifyForDescendents, ContentObserver observer) {
        // Registers only when the URI has an authority that the PackageManager resolves to an
        // installed provider. Otherwise it quietly does nothing.
        String authoriry = uri.getAuthority();
        if (authoriry != null && c.getPackageManager()
                .resolveContentProvider(authoriry, 0) != null) {
            cr.registerContentObserver(uri, notifyForDescendents, observer);
        }
    }

    private static final String AGREEMENT_FILE = "/data/misc/user/0/agree_location";
    
    /**
     * Reads the agreement file and checks its last entry. A missing file yields null text, which
     * checkLastAgreement treats as false. Any other exception is logged and also gives false.
     */
    public static boolean checkAgreeForLocationOfSUW() {
         boolean result = false;
         try {
             String agreementInfo = getStringFromFile(AGREEMENT_FILE);
             result = checkLastAgreement(agreementInfo);
         } catch (Exception e) {
             Log.e(TAG, "Read file exception : " + e.toString());
        }
        return result;
    }
    /**
     * Splits on commas and looks only at the last element, trimmed, for an exact "Y". "N,Y\n"
     * gives "Y\n", which trims to "Y", so true. "Y,N" gives false. split drops trailing empties,
     * so "Y," also gives true, and "" gives [""], which is false.
     */
    public static boolean checkLastAgreement(String strAgreements) {
         boolean isLastAgree = false;
         if (strAgreements != null) {
             String[] array = strAgreements.split(",");
             if (array != null) {     
                 int lastIndex = array.length;
                 if (lastIndex != 0) {
                     String strLastAgreement = array[lastIndex - 1];
                     WLog.d(TAG, "last agrement : " + strLastAgreement);
                     if (strLastAgreement != null && "Y".equals(strLastAgreement.trim())) {
                         isLastAgree = true;
                     }
                 }
             }
         }

        return isLastAgree;
     }

    /**
     * Returns null when the file cannot be opened. Otherwise it returns the text built by
     * convertStreamToString.
     */
    public static String getStringFromFile(String filePath) {
        String ret = null;
        FileInputStream fin = null;
        File fl = new File(filePath);
        try {
            fin = new FileInputStream(fl);
            ret = convertStreamToString(fin, filePath);
        } catch (FileNotFoundException e) {
            Log.w(TAG, "FileNotFoundException : " + e.toString());
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException ex) {
                    Log.w(TAG, "IOException : " + ex.toString());
                }
             }
         }
    
         return ret;
    }

    /**
     * Rebuilds the text line by line, adding "\n" after each line, so the result always ends with
     * a newline unless the input was empty. Only the last line read is logged. An IOException is
     * logged and whatever was read so far is returned, and the reader is closed in every path.
     */
    public static String convertStreamToString(InputStream is, String path) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        String agreementInfo = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
                if (line != null) {
                    agreementInfo = line;
                }
            }
            Log.d(TAG, "Agreement info : " + path + "[" + agreementInfo + "]");
        } catch (IOException e) {
            Log.w(TAG, "IOException : " + e.toString());
        } finally {
             try {
                 if (reader != null) {
                     reader.close();
                 }
             } catch (IOException e) {
                Log.w(TAG, "IOException : " + e.toString());
            } 
        }
    
        return sb.toString();
    }

    /**
     * Measures the "/data" filesystem with StatFs: block size times available blocks, and block
     * size times total blocks.
     */
    public static boolean getStateLowMemory() {
        final String path = DATA_PATH;

        long mTrashHolderSize = 0;
        long mAvailableSize = 0;
        long mTotalSize = 0;

        StatFs stat = new StatFs(path);

        long mBlockSize = stat.getBlockSizeLong();
        mAvailableSize = mBlockSize * stat.getAvailableBlocksLong();
        mTotalSize = mBlockSize * stat.getBlockCountLong();

        // Low-memory boundary: a tenth of the total size, at most sDefaultTrashHolder
        mTrashHolderSize = mTotalSize / 10;
        if (mTrashHolderSize > sDefaultTrashHolder) {
            mTrashHolderSize = sDefaultTrashHolder;
        }

        WLog.i(TAG, "TotalSize = " + mTotalSize + ", Boundary = " + mTrashHolderSize + ", AvailableSize = "
                + mAvailableSize);
        // True only when free space is strictly below the boundary. Free space exactly equal to
        // the boundary returns false.
        if (mAvailableSize < mTrashHolderSize) {
            return true;
        }

        return false;
    }
}
