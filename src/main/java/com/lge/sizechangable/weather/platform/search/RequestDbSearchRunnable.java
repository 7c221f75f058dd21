/*
 * Searches a city database that ships as an app asset and hands the matches to an
 * InternalSearchListener. prepare copies the asset into the app's database path on a background
 * thread while holding the write lock of a shared ReentrantReadWriteLock. Each query opens, reads
 * and closes the database under the read lock, so a search waits until a copy in progress has
 * finished. run chooses one of three searches: a prefix or jamo search for partial Hangul input,
 * an exact name match, or a level-by-level region listing when the runnable was built with a query
 * array. The static context and the volatile prepared flag are shared by all instances.
 */
package com.lge.sizechangable.weather.platform.search;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.lge.sizechangable.weather.export.WeatherStatus;
import com.lge.sizechangable.weather.platform.dataholder.SimpleCityInfo;
import com.lge.sizechangable.weather.platform.util.Utils;
import com.lge.sizechangable.weather.platform.util.WLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

public class RequestDbSearchRunnable implements Runnable {

    private static final String TAG = "ReqDbSearch";

    /**
     * Serves as both the asset name and the file name under the app's database directory;
     * copyDataBase reads the one and writes the other.
     */
    private static final String DATABASE_NAME = "city_weathernews.db";
    private static final int DATABASE_VERSION = 12;
    private static final String TABLE = "city";
    /**
     * Read only by queryList, through makeWeatherInfoList_K.
     */
    private static final String TABLE_KR = "city_kr";

    private static final String COLUMN_CITY_KO = "city_ko";
    private static final String COLUMN_CITY2_KO = "city2_ko";
    private static final String COLUMN_STATE_KO = "state_ko";
    private static final String COLUMN_COUNTRY_KO = "country_ko";

    private static final String COLUMN_CITY_EN = "city_en";
    private static final String COLUMN_CITY2_EN = "city2_en";
    private static final String COLUMN_STATE_EN = "state_en";
    private static final String COLUMN_COUNTRY_EN = "country_en";

    /**
     * Names in initial-consonant form, matched by the choseong GLOB selections below.
     */
    private static final String COLUMN_CITY_CHO_KO = "city_cho_ko";
    private static final String COLUMN_CITY2_CHO_KO = "city2_cho_ko";

    private static final String COLUMN_ID = "region_id";

    /**
     * Compared with the version Utils stored after the last successful copy; any mismatch makes
     * blockingPrepareUnlocked copy the asset again.
     */
    private static final int ASSET_VERSION = 5;

    /**
     * Row limit that run passes to queryExact and queryPartialFull; queryList takes no limit.
     */
    private static final int MAX_QUERY_RESULT = 50;

    /**
     * The write lock is held while the asset is copied and the read lock while a query runs, so
     * queries can run together but wait for a copy in progress.
     */
    private static final ReentrantReadWriteLock sLock = new ReentrantReadWriteLock();

    private InternalSearchListener mListener;

    private String mQueryString;

    private String[] mQueryStrings;

    /**
     * The first constructor sets it from its argument, and run then uses it to choose partial or
     * exact search. The array constructor sets it from whether the default locale is Korea, and
     * run then passes it to queryList as the Korean-language flag.
     */
    private boolean mPartial_Hangul;

    /**
     * Shared by every instance and overwritten by each constructor, by DatabaseHelper and by
     * blockingPrepareUnlocked; copyDataBase and run read it, so the last writer wins.
     */
    private static Context sContext;

    /**
     * Volatile because the prepare thread sets it while run reads it on another thread without
     * taking the lock.
     */
    private static volatile boolean sDbPrepared = false;

    /**
     * With empty callbacks the helper never creates or alters the schema, so every table comes
     * from the copied asset file.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(final Context context) {

            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            sContext = context;
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        @Override
        public void onOpen(final SQLiteDatabase db) {
        }
    }

    // Maps compatibility jamo (U+3131..U+314E) to choseong (U+1100..U+1112); 0 where there is none
    private static final int[] JAUM_TO_CHOSEONG_TABLE = {

    0x1100, 0x1101, 0x0000, 0x1102, 0x0000, 0x0000, 0x1103, 0x1104, 0x1105, 0x0000, 0x0000, 0x0000,
            0x0000, 0x0000, 0x0000, 0x0000,
            0x1106, 0x1107, 0x1108, 0x0000, 0x1109, 0x110A, 0x110B, 0x110C, 0x110D, 0x110E, 0x110F,
            0x1110, 0x1111, 0x1112
    };

    /**
     * Matches the LIKE wildcards and the '#' escape character itself, so each can be prefixed with
     * '#'.
     */
    private static final Pattern ESCAPE_LIKE_PATTERN = Pattern.compile("([%_#])");
    /**
     * Matches the GLOB wildcards, which escapeGlobQueryStr wraps in brackets.
     */
    private static final Pattern ESCAPE_GLOB_PATTERN = Pattern.compile("([*?])");

    public RequestDbSearchRunnable(final Context context, final String queryStr,
            final boolean partial_Hangul, final InternalSearchListener listener) {

        // Because this field is static, building a runnable also changes the context that
        // copyDataBase later uses.
        sContext = context;
        mQueryString = queryStr;
        mQueryStrings = null;
        mPartial_Hangul = partial_Hangul;
        mListener = listener;
    }

    public RequestDbSearchRunnable(final Context context, final String[] queryStrs,
            final InternalSearchListener listener) {

        sContext = context;
        mQueryString = null;
        mQueryStrings = queryStrs;
        mPartial_Hangul = Locale.getDefault().equals(Locale.KOREA);
        mListener = listener;
    }

    /**
     * Returns at once if the database is already prepared; otherwise it copies on a new thread, so
     * the database may not be ready when this returns. Two calls made before the first copy
     * finishes both start threads. The write lock serialises them, and the second thread finds the
     * stored asset version already current.
     */
    public static void prepare(final Context context) {
        if (!isDbPrepared()) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        sLock.writeLock().lock();
                        blockingPrepareUnlocked(context);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        sLock.writeLock().unlock();
                    }
                }
            }.start();
        }
    }

    private static boolean isDbPrepared() {

        return sDbPrepared;
    }

    /**
     * The caller must hold the write lock. An existing file whose stored asset version equals
     * ASSET_VERSION is used as it is; otherwise the asset is copied over it. A null path leaves
     * the flag false.
     */
    private static void blockingPrepareUnlocked(final Context context) {

        File dbfile = context.getDatabasePath(DATABASE_NAME);

        if (dbfile != null) {

            // copyDataBase reads the static context, so it must be set before the copy.
            sContext = context;

            if (dbfile.exists()) {

                if (Utils.getUsingDbAssetVersion(context) == ASSET_VERSION) {
                    sDbPrepared = true;
                } else {
                    sDbPrepared = copyDataBase();
                }

            } else {
                sDbPrepared = copyDataBase();
            }
        }
    }

    /**
     * Streams the asset into the database file in 64 KiB chunks. Returns true only if the whole
     * stream was written and the output closed without error. Only then is ASSET_VERSION recorded,
     * so the next prepare retries a failed copy.
     */
    private static boolean copyDataBase() {

        boolean result = false;
        File dbfile = sContext.getDatabasePath(DATABASE_NAME);
        InputStream assetsDb = null;
        FileOutputStream dbOut = null;

        WLog.d(TAG, "copyDataBase");

        try {

            // Opening the output creates or truncates the file before the asset is read.
            dbOut = new FileOutputStream(dbfile);
            assetsDb = sContext.getAssets().open(DATABASE_NAME);

            byte[] buffer = new byte[65536];
            int length;
            while ((length = assetsDb.read(buffer)) != -1) {
                dbOut.write(buffer, 0, length);
            }
            result = true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        finally {
            if (dbOut != null) {
                try {
                    dbOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failure to close the output counts as a failed copy, so the asset version
                    // is not recorded.
                    result = false;
                }
            }
            if (assetsDb != null) {
                try {
                    assetsDb.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (result) {
                Utils.setUsingDbAssetVersion(sContext, ASSET_VERSION);
            }
        }

        return result;
    }

    /**
     * True if any code point lies in the conjoining initial consonants U+1100..U+1112, the
     * compatibility jamo U+3131..U+314E or the precomposed syllables U+AC00..U+D7A3; null or empty
     * input gives false. Both searches use it to choose Korean or English columns.
     */
    private static boolean isKorean(final String str) {

        if (str != null) {
            for (int i = 0; i < str.length(); i++) {
                final int charValue = Character.codePointAt(str, i);
                if ((0x1100 <= charValue && charValue <= 0x1112)
                        || (0x3131 <= charValue && charValue <= 0x314E)
                        || (0xAC00 <= charValue && charValue <= 0xD7A3)) {

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when every character is a jamo from either range; an empty string also gives true, but
     * queryPartialFull calls this only after isKorean has passed.
     */
    private static boolean isChoseongOnly(final String str) {
        boolean result = true;

        for (int i = 0; i < str.length(); i++) {

            final int charValue = Character.codePointAt(str, i);

            if ((0x1100 <= charValue && charValue <= 0x1112)
                    || (0x3131 <= charValue && charValue <= 0x314E)) {

            } else {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * True when no character is a jamo, so syllables, Latin letters and digits all pass; an empty
     * string gives true.
     */
    private static boolean isWanseongOnly(final String str) {
        boolean result = true;

        for (int i = 0; i < str.length(); i++) {

            final int charValue = Character.codePointAt(str, i);

            if ((0x1100 <= charValue && charValue <= 0x1112)
                    || (0x3131 <= charValue && charValue <= 0x314E)) {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Builds a GLOB for the initial-consonant columns: compatibility jamo map to choseong through
     * the table, choseong stay as they are, and any other character becomes '?' to match any
     * single letter. The trailing '*' makes it a prefix match, so "서ㅇ" gives '?', then the
     * choseong the table holds for ㅇ, then '*'. Non-jamo characters never survive, so the raw
     * query needs no GLOB escaping here.
     */
    private static String getChoseongPattern(final String str) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < str.length(); i++) {
            final int charValue = Character.codePointAt(str, i);
            char appendChar;

            if ((0x3131 <= charValue && charValue <= 0x314E)) { // to choseong
                appendChar = (char) JAUM_TO_CHOSEONG_TABLE[charValue - 0x3131];
            } else if (0x1100 <= charValue && charValue <= 0x1112) { // choseong
                appendChar = (char) charValue;
            } else {
                appendChar = '?';
            }

            sb.append(appendChar);
        }

        sb.append('*');
        return sb.toString();
    }

    /**
     * Mirrors getChoseongPattern for the full-name columns: jamo become '?', every other character
     * is kept, and '*' is appended. "서ㅇ" gives "서?*", so in the combined selection each position
     * is checked by the column that can judge it.
     */
    private static String getWanseongPattern(final String str) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < str.length(); i++) {
            final int charValue = Character.codePointAt(str, i);
            char appendChar;

            if ((0x3131 <= charValue && charValue <= 0x314E) || (0x1100 <= charValue && charValue <= 0x1112)) {
                appendChar = '?';
            } else {
                appendChar = (char) charValue;
            }

            sb.append(appendChar);
        }

        sb.append('*');
        return sb.toString();
    }

    /**
     * Turns an already escaped string into a LIKE prefix match, so "St#_Lo" becomes "St#_Lo%".
     */
    private static String getStartWithPattern(final String str) {

        return str + '%';
    }

    /**
     * Prefixes %, _ and # with '#', the ESCAPE character declared in the LIKE selections, so each
     * matches literally; "St_Lo" becomes "St#_Lo".
     */
    private static String escapeLikeQueryStr(String str) {
        return ESCAPE_LIKE_PATTERN.matcher(str).replaceAll("#$1");
    }

    /**
     * "a*b" becomes "a[*]b".
     */
    private static String escapeGlobQueryStr(String str) {
        // GLOB has no escape character; a bracket holding the one character matches it literally.
        return ESCAPE_GLOB_PATTERN.matcher(str).replaceAll("[$1]");
    }

    /**
     * This column order fixes the indices that getExactSearchHolder reads, so the two must change
     * together.
     */
    private static final String[] PROJECTION_SEARCH = {

    /* 0 */COLUMN_ID,

    /* 1 */COLUMN_COUNTRY_KO, /* 2 */COLUMN_COUNTRY_EN,

    /* 3 */COLUMN_STATE_KO, /* 4 */COLUMN_STATE_EN,

    /* 5 */COLUMN_CITY_KO, /* 6 */COLUMN_CITY_EN,

    /* 7 */COLUMN_CITY2_KO, /* 8 */COLUMN_CITY2_EN

    };

    /**
     * Picks the Korean or English column of each pair by index into PROJECTION_SEARCH. When the
     * second-level city name is empty or null, the first-level name takes its place.
     */
    private static SimpleCityInfo getExactSearchHolder(final Cursor cursor, final boolean isLang_ko) {

        SimpleCityInfo wInfo = new SimpleCityInfo();

        wInfo.mLocationID = cursor.getString(0);

        wInfo.mCountry = isLang_ko ? cursor.getString(1) : cursor.getString(2);

        wInfo.mAdminArea = isLang_ko ? cursor.getString(3) : cursor.getString(4);

        wInfo.mDistrict = isLang_ko ? cursor.getString(5) : cursor.getString(6);

        wInfo.mCityName = isLang_ko ? cursor.getString(7) : cursor.getString(8);

        if (TextUtils.isEmpty(wInfo.mCityName)) {

            wInfo.mCityName = wInfo.mDistrict;
        }

        return wInfo;
    }

    /**
     * A row matches if either name fits, so the argument appears twice, once for each '?'.
     */
    private static final String SELECTION_EN = "city_en LIKE ? ESCAPE \"#\" OR city2_en LIKE ? ESCAPE \"#\"";
    private static final String SELECTION_KO = "city_ko LIKE ? ESCAPE \"#\" OR city2_ko LIKE ? ESCAPE \"#\"";
    private static final String ESCAPE_LIKE = "ESCAPE \"#\"";

    private static final String SELECTION_CHOSEONG = "city_cho_ko GLOB ? OR city2_cho_ko GLOB ?";
    private static final String SELECTION_WANSEONG = "city_ko GLOB ? OR city2_ko GLOB ?";
    /**
     * Each pair must hold at the same level: both patterns apply to city, or both apply to city2.
     */
    private static final String SELECTION_CHOSEONG_WANSEONG = "(city_cho_ko GLOB ? AND city_ko GLOB ? ) OR (city2_cho_ko GLOB ? AND city2_ko GLOB ?)";

    /**
     * Matches the whole name with LIKE, which has no wildcard left once % and _ are escaped, so
     * only equal names return; SQLite's LIKE ignores ASCII case. Rows are distinct and ordered by
     * the chosen language's city column, with at most maxResult rows; zero or less means no limit.
     * Errors are printed, and the rows read so far, possibly none, are returned.
     */
    public static ArrayList<SimpleCityInfo> queryExact(final Context context, final String queryStr, final int maxResult) {

        String selection = null;
        String[] selectionArgs = null;

        String orderBy = null;

        String limit = null;

        SQLiteDatabase db = null;
        DatabaseHelper dbHelper;
        Cursor cursor = null;

        ArrayList<SimpleCityInfo> wInfoList = new ArrayList<SimpleCityInfo>();

        if (maxResult > 0) {
            limit = Integer.toString(maxResult);
        }

        if (isKorean(queryStr)) {

            selection = SELECTION_KO;

            selectionArgs = new String[] {
                    escapeLikeQueryStr(queryStr), escapeLikeQueryStr(queryStr)
            };

            orderBy = COLUMN_CITY_KO;

        } else {

            selection = SELECTION_EN;

            selectionArgs = new String[] {
                    escapeLikeQueryStr(queryStr), escapeLikeQueryStr(queryStr)
            };

            orderBy = COLUMN_CITY_EN;
        }

        try {
            // Taken inside the try and released in finally, after the cursor and connection are
            // closed.
            sLock.readLock().lock();

            // Each call creates a new helper and connection and closes them in finally.
            dbHelper = new DatabaseHelper(context);
            db = dbHelper.getReadableDatabase();
            cursor = db.query(true,
                    TABLE,
                    PROJECTION_SEARCH,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    orderBy,
                    limit);

            if (cursor != null) {

                if (cursor.getCount() > 0) {

                    while (cursor.moveToNext()) {

                        // isKorean runs again for each row but gives the same answer that chose
                        // the selection above.
                        wInfoList.add(getExactSearchHolder(cursor, isKorean(queryStr)));
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
            sLock.readLock().unlock();
        }

        return wInfoList;
    }

    /**
     * Prefix search. Korean input takes one of three GLOB selections: consonant-only input against
     * the consonant columns, input without jamo against the full-name columns, and mixed input
     * against both. Any other input becomes an escaped LIKE prefix on the English columns.
     */
    public static ArrayList<SimpleCityInfo> queryPartialFull(final Context context, String queryStr,
            final int maxResult) {

        String selection = null;
        String[] selectionArgs = null;

        String orderBy = null;

        String limit = null;

        SQLiteDatabase db = null;
        DatabaseHelper dbHelper;
        Cursor cursor = null;

        ArrayList<SimpleCityInfo> wInfoList = new ArrayList<SimpleCityInfo>();

        if (maxResult > 0) {
            limit = Integer.toString(maxResult);
        }

        if (isKorean(queryStr)) {

            final String choseongStr = getChoseongPattern(queryStr);
            // The GLOB escaping comes first, so the '*' that getWanseongPattern appends stays a
            // wildcard.
            final String wanseongStr = getWanseongPattern(escapeGlobQueryStr(queryStr));

            if (isChoseongOnly(queryStr)) {
                selection = SELECTION_CHOSEONG;
                selectionArgs = new String[] {

                choseongStr, choseongStr
                };
            } else if (isWanseongOnly(queryStr)) {

                selection = SELECTION_WANSEONG;
                selectionArgs = new String[] {

                wanseongStr, wanseongStr
                };
            } else {
                selection = SELECTION_CHOSEONG_WANSEONG;
                selectionArgs = new String[] {

                choseongStr,
                        wanseongStr, choseongStr, wanseongStr
                };
            }

            orderBy = COLUMN_CITY_KO;

        } else {

            // Reassigns the parameter; the escaped pattern still holds no Hangul, so the later
            // isKorean(queryStr) call still picks English columns.
            queryStr = getStartWithPattern(escapeLikeQueryStr(queryStr));

            selection = SELECTION_EN;
            selectionArgs = new String[] {

            queryStr, queryStr
            };

            orderBy = COLUMN_CITY_EN;
        }

        try {
            sLock.readLock().lock();

            dbHelper = new DatabaseHelper(context);
            db = dbHelper.getReadableDatabase();
            cursor = db.query(true,
                    TABLE,
                    PROJECTION_SEARCH,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    orderBy,
                    limit);

            if (cursor != null) {

                if (cursor.getCount() > 0) {

                    while (cursor.moveToNext()) {

                        wInfoList.add(getExactSearchHolder(cursor, isKorean(queryStr)));
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
            sLock.readLock().unlock();
        }

        return wInfoList;
    }

    /**
     * Index order read by getListHolder; unlike PROJECTION_SEARCH it has no country columns.
     */
    private static final String[] PROJECTION_LIST = {

    /* 0 */COLUMN_ID,

    /* 1 */COLUMN_STATE_KO, /* 2 */COLUMN_STATE_EN,

    /* 3 */COLUMN_CITY_KO, /* 4 */COLUMN_CITY_EN,

    /* 5 */COLUMN_CITY2_KO, /* 6 */COLUMN_CITY2_EN

    };

    /**
     * Takes no argument and serves queryList's empty array; the city selections below take one and
     * two arguments, matching array lengths one and two.
     */
    private static final String SELECTION_STATE_KO = "city_en='' AND city2_ko=''";
    private static final String SELECTION_STATE_EN = "city_en='' AND city2_en=''";
    private static final String SELECTION_CITY_KO = "state_ko=? AND city_ko!='' AND city2_ko!=''";
    private static final String SELECTION_CITY_EN = "state_en=? AND city_en!='' AND city2_en!=''";
    private static final String SELECTION_CITY2_KO = "state_ko=? AND city_ko=? AND city2_ko!=''";
    private static final String SELECTION_CITY2_EN = "state_en=? AND city_en=? AND city2_en!=''";

    /**
     * Like getExactSearchHolder but without a country; a city2 value of "." marks no lower level
     * and is replaced by the district name.
     */
    private static SimpleCityInfo getListHolder(final Cursor cursor, final boolean isLang_ko) {

        SimpleCityInfo wInfo = new SimpleCityInfo();

        wInfo.mLocationID = cursor.getString(0);
        wInfo.mAdminArea = isLang_ko ? cursor.getString(1) : cursor.getString(2);
        wInfo.mDistrict = isLang_ko ? cursor.getString(3) : cursor.getString(4);

        wInfo.mCityName = isLang_ko ? cursor.getString(5) : cursor.getString(6);

        if (".".equals(wInfo.mCityName)) {
            wInfo.mCityName = wInfo.mDistrict;
        }

        return wInfo;
    }

    private static String chooseQueryLanguage(boolean isLangKo, String korQuery, String engQuery) {
        return ((isLangKo) ? korQuery : engQuery);
    }
    
    /**
     * Lists one level of the region hierarchy. An empty array lists entries ordered by state, one
     * element (a state) lists its cities, and two elements (state, city) list the names below; the
     * last two are grouped so each name appears once. The array itself becomes the SQL arguments.
     * Null or more than two elements throw. The list is filled only when Utils reports the ACCU
     * provider on a Korea-targeted build and is empty otherwise.
     */
    public static ArrayList<SimpleCityInfo> queryList(final Context context, final String[] queryStrs,
            final boolean isLang_ko) {
        
        
        if (queryStrs == null || queryStrs.length > 2) {
            throw new IllegalArgumentException("invalid query strs");
        }

        String selection = null;
        String[] selectionArgs = queryStrs;

        String groupBy = null;
        String orderBy = null;

        ArrayList<SimpleCityInfo> wInfoList = new ArrayList<SimpleCityInfo>();

        if (queryStrs.length == 0) {

            selection = chooseQueryLanguage(isLang_ko, SELECTION_STATE_KO, SELECTION_STATE_EN);
            orderBy = chooseQueryLanguage(isLang_ko, COLUMN_STATE_KO, COLUMN_STATE_EN);

        } else if (queryStrs.length == 1) {
            selection = chooseQueryLanguage(isLang_ko, SELECTION_CITY_KO, SELECTION_CITY_EN);
            groupBy = chooseQueryLanguage(isLang_ko, COLUMN_CITY_KO, COLUMN_CITY_EN);
            orderBy = chooseQueryLanguage(isLang_ko, COLUMN_CITY_KO, COLUMN_CITY_EN);

        } else if (queryStrs.length == 2) {
            selection = chooseQueryLanguage(isLang_ko, SELECTION_CITY2_KO, SELECTION_CITY2_EN);
            groupBy = chooseQueryLanguage(isLang_ko, COLUMN_CITY2_KO, COLUMN_CITY2_EN);
            orderBy = chooseQueryLanguage(isLang_ko, COLUMN_CITY2_KO, COLUMN_CITY2_EN);
        }

        if (Utils.getWeatherCP(context) == Utils.WeatherCP.WEATHER_CP_ACCU && Utils.isTargetedAtTheKorea()) {
            wInfoList = makeWeatherInfoList_K(context, selection, selectionArgs, groupBy, orderBy, isLang_ko);
        }
        
        return wInfoList;
    }

    /**
     * Runs the listing on TABLE_KR under the read lock with a new connection and closes both in
     * finally; errors are printed, and the rows read so far are returned.
     */
    private static ArrayList<SimpleCityInfo> makeWeatherInfoList_K(final Context context,
            final String selection, final String[] selectionArgs,
            final String groupBy, final String orderBy,final boolean isLangKo)
    {
        ArrayList<SimpleCityInfo> wInfoList = new ArrayList<SimpleCityInfo>();

        SQLiteDatabase db = null;
        DatabaseHelper dbHelper;
        Cursor cursor = null;

        try {
            sLock.readLock().lock();

            dbHelper = new DatabaseHelper(context);
            db = dbHelper.getReadableDatabase();

            cursor = db.query(TABLE_KR,
                    PROJECTION_LIST, selection, selectionArgs, groupBy, null, orderBy);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        wInfoList.add(getListHolder(cursor, isLangKo));
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
            sLock.readLock().unlock();
        }
        return wInfoList;
    }

    /**
     * Does nothing, not even a callback, when no listener is set or the database is not yet
     * prepared, so a search started before prepare finishes is dropped.
     */
    @Override
    public void run() {
        if (mListener != null) {
            if (isDbPrepared()) {
                if (mQueryStrings == null) {
                    if (mPartial_Hangul) {
                        ArrayList<SimpleCityInfo> wInfos = queryPartialFull(sContext, mQueryString,
                                MAX_QUERY_RESULT);
                        
                        // 100: results found, 700: search succeeded with no results
                        if (wInfos != null && wInfos.size() > 0) {
                            mListener.onResult(mQueryString, wInfos, WeatherStatus.OK);
                        }
                        else{
                            mListener.onResult(mQueryString, wInfos, WeatherStatus.UNKNOWN);
                        }
                        
                    } else {
                        // The exact search reports OK even when the list is empty.
                        ArrayList<SimpleCityInfo> wInfos = queryExact(sContext, mQueryString,
                                MAX_QUERY_RESULT);
                        mListener.onResult(mQueryString, wInfos, WeatherStatus.OK);
                    }
                } else {
                    // Here mPartial_Hangul holds the locale check from the array constructor and
                    // chooses Korean names.
                    ArrayList<SimpleCityInfo> wInfos = queryList(sContext, mQueryStrings,
                            mPartial_Hangul);
                    mListener.onResult(mQueryStrings, wInfos, WeatherStatus.OK);
                }
            }
        }

    }

}
