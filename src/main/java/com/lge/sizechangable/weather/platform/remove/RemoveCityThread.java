/*
 * Removes weather cities on a worker thread: it settles which city indexes to drop, broadcasts
 * them to the main weather package, deletes the matching provider rows and renumbers the remaining
 * rows so cityIndex stays contiguous from 0, all in one batch. run drives the steps in order, and
 * mCityIndexes is shared by every step. It is first turned into a per-position list where slot i
 * holds i if that city goes and -1 if it stays. mOpCounter counts the operations queued, and the
 * listener hears REMOVE_OK only if every one of them changed at least one row.
 */
package com.lge.sizechangable.weather.platform.remove;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.lge.sizechangable.weather.export.WeatherIntent;
import com.lge.sizechangable.weather.export.WeatherProvider;
import com.lge.sizechangable.weather.export.WeatherStatus;
import com.lge.sizechangable.weather.platform.dataholder.SimpleCityInfo;
import com.lge.sizechangable.weather.platform.provider.WeatherPlatformProviderUtils;
import com.lge.sizechangable.weather.platform.util.SettingUtils;
import com.lge.sizechangable.weather.platform.util.WLog;

import java.util.ArrayList;
import java.util.Map;

public class RemoveCityThread extends Thread {
    private static final String sTAG = "RemoveCityThr";
    private Context mContext = null;
    private RemoveCityListener mListener = null;
    /**
     * Requested indexes; null means remove the current-location city. After initIndexes it may be
     * rewritten to the per-position form with -1 for kept cities.
     */
    private int[] mCityIndexes = null;
    /**
     * Number of operations queued in the batch: one delete plus one per renumbering update;
     * compared with the changed-result count in run.
     */
    private int mOpCounter = 0;

    public RemoveCityThread(Context context, RemoveCityListener listener) {
        mContext = context;
        mListener = listener;
    }

    public RemoveCityThread(Context context, RemoveCityListener listener, int[] cityIndexes) {
        mContext = context;
        mListener = listener;
        mCityIndexes = cityIndexes;
    }

    @Override
    public void run() {
        initIndexes();
        
        // The broadcast goes out before the provider is touched and carries the aligned array, so
        // receivers may see -1 entries.
        Intent service = new Intent(WeatherIntent.WEATHER_INTENT_REMOVE_CITY);
        service.setPackage(WeatherIntent.WEATHER_MAIN_PACKAGE);
        service.putExtra(WeatherIntent.WEATHER_KEY_INDEXES_TO_REMOVE, mCityIndexes);
        mContext.sendBroadcast(service);
        
        ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(WeatherProvider.WEATHER_PLATFORM_URI);
        builder.withSelection(makeWhere(), null);
        // Counts the delete as one expected change; if the where clause matches nothing, it
        // changes no row and the run reports REMOVE_NG.
        mOpCounter++;
        opList.add(builder.build());

        // Appends updates after the delete; they are built from the city list read now, before the
        // batch deletes anything.
        opList = reArrangeIndex(opList);

        int changedCount = applyResult(opList);
        // Any exception in applyResult yields 0, which never equals mOpCounter (at least 1 here),
        // so failures report REMOVE_NG.
        if (changedCount == mOpCounter) {
            mListener.onResult(WeatherStatus.REMOVE_OK);
        } else {
            mListener.onResult(WeatherStatus.REMOVE_NG);
        }
    }

    private void initIndexes() {
        checkForRequestOfCurrent();
        alignRemoveList();
    }

    private void checkForRequestOfCurrent() {
        final ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = null;
        try {
            // No indexes given: target the row marked as current location, or nothing if no such
            // row is found.
            if (mCityIndexes == null) {
                cursor = cr.query(WeatherProvider.WEATHER_PLATFORM_URI, new String[] {
                        "cityIndex"
                    }, " currentLocation = 'true' ", null, null);

                if (cursor == null) {
                    mCityIndexes = new int[] {
                    };
                    return;
                }

                if (cursor.moveToFirst()) {
                    mCityIndexes = new int[] {
                            Integer.parseInt(cursor.getString(cursor.getColumnIndex("cityIndex")))
                    };
                } else {
                    mCityIndexes = new int[] {
                    };
                }
            } else {
                // Indexes given explicitly: if a current-location row exists, the SettingUtils
                // user choice is set to 0.
                cursor = cr.query(WeatherProvider.WEATHER_PLATFORM_URI, new String[] {
                        "cityIndex"
                    }, " currentLocation = 'true' ", null, null);
                if (cursor != null && cursor.getCount() != 0) {
                    SettingUtils.setUserChoice(mContext, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void alignRemoveList() {
        final ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = cr.query(WeatherProvider.WEATHER_PLATFORM_URI, new String[] {
                "cityIndex"
        }, null, null, "cityIndex");
        if (cursor != null) {
            // Only a list whose length differs from the row count is converted; an equal-length
            // list is taken as already positional. Example: 4 rows and {1, 3} become {-1, 1, -1,
            // 3}.
            if (cursor.getCount() != mCityIndexes.length) {
                int[] tempRemoveList = new int[cursor.getCount()];
                for (int i = 0; i < tempRemoveList.length; i++) {
                    if (isArrayContainsValue(i, mCityIndexes)) {
                        tempRemoveList[i] = i;
                    } else {
                        tempRemoveList[i] = -1;
                    }
                }
                mCityIndexes = tempRemoveList;
            }
            dumpRemoveIndex();
            cursor.close();
        }
    }

    private void dumpRemoveIndex() {
        StringBuilder sb = new StringBuilder();
        WLog.dh(sTAG, "################ DUMP REMOVE LIST #############");
        for (int i = 0; i < mCityIndexes.length; i++) {
            sb.append(mCityIndexes[i] + ", ");
        }
        WLog.dh(sTAG, "remove list : " + sb.toString());
    }

    private boolean isArrayContainsValue(int value, int[] array) {
        boolean result = false;
        if (array.length != 0) {
            for (int valueInArray : array) {
                if (valueInArray == value) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    private int applyResult(ArrayList<ContentProviderOperation> opList) {
        final ContentResolver cr = mContext.getContentResolver();
        ContentProviderResult[] res;
        int count = 0;
        try {
            // All operations run in one applyBatch call; each result with a positive row count
            // adds one, so an update that matches no row lowers the total.
            res = cr.applyBatch(WeatherProvider.AUTHORITY, opList);
            for (ContentProviderResult r : res) {
                if (r.count.intValue() > 0) {
                    count++;
                }
            }
        } catch (RemoteException e1) {
            WLog.e(sTAG, "RemoteException occurs!");
            e1.printStackTrace();
        } catch (OperationApplicationException e1) {
            WLog.e(sTAG, "OperationApplicationException occurs!");
            e1.printStackTrace();
        }
        return count;
    }

    private String makeWhere() {
        StringBuilder where = new StringBuilder();
        // Example: {-1, 1, -1, 3} gives " cityIndex = '1' OR cityIndex = '3' ".
        for (int i = 0; i < mCityIndexes.length; i++) {
            if (mCityIndexes[i] != -1) {
                if (where.length() == 0) {
                    where.append(" cityIndex = '" + mCityIndexes[i] + "' ");
                } else {
                    where.append("OR cityIndex = '" + mCityIndexes[i] + "' ");
                }
            }
        }
        WLog.dh(sTAG, "where ? : " + where.toString());
        // No index to remove: a false condition, since an empty one would delete every row.
        return where.length() == 0 ? "0" : where.toString();
    }

    /**
     * Walks cities by position i using string keys "0", "1", ... and gives each kept city the next
     * free index, adding an update only when that index differs from i. Example with {-1, 1, -1,
     * 3}: city 0 keeps 0, city 2 is updated to 1, cities 1 and 3 are skipped, so mOpCounter ends
     * at 2.
     */
    private ArrayList<ContentProviderOperation> reArrangeIndex(
            ArrayList<ContentProviderOperation> opList) {
        int index = 0;
        Map<String, SimpleCityInfo> cities = new WeatherPlatformProviderUtils(mContext)
                .getCityList();
        for (int i = 0; i < cities.size(); i++) {
            SimpleCityInfo info = cities.get(Integer.toString(i));
            if (info != null) {
                // mCityIndexes is read at the same position as the map key, so it must be in
                // per-position form here.
                if (mCityIndexes[i] != -1) {
                    WLog.dh(sTAG,
                            "beRemoved Index :: " + info.mCityName + "[" + i + "]" + " is removed");
                    WLog.d(sTAG, "beRemoved Index :: [" + i + "]" + " is removed");
                } else {
                    // Kept cities before the first removed one already sit at their target index
                    // and need no update.
                    if (index == i) {
                        WLog.dh(sTAG, "doNothing Index :: " + info.mCityName + "["
                                + i + "]" + " -> " + index);
                        WLog.d(sTAG, "doNothing Index :: [" + i + "]" + " -> " + index);
                        index++;
                    } else {
                        // The row is targeted both by the _id path segment and by an _id
                        // selection.
                        ContentProviderOperation.Builder builder = ContentProviderOperation
                                .newUpdate(Uri.withAppendedPath(WeatherProvider.WEATHER_PLATFORM_URI,
                                        "/#" + info.mRowId));
                        ContentValues values = new ContentValues();
                        values.put("cityIndex", index);
                        opList.add(builder
                                .withSelection("_id" + " = '" + info.mRowId
                                        + "'", null)
                                .withValues(values).build());
                        WLog.dh(sTAG, "reArrange Index :: " + info.mCityName + "["
                                + i + "]" + " -> " + index);
                        WLog.d(sTAG, "reArrange Index :: [" + i + "]" + " -> " + index);
                        index++;
                        // Each queued update is one more change that run expects to see counted.
                        mOpCounter++;
                    }
                }
            }
        }
        return opList;
    }
}
