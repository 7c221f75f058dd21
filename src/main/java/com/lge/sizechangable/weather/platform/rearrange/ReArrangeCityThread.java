/*
 * Reorders saved cities in a background thread by rewriting each city's cityIndex column in the
 * weather platform provider. run() checks the inputs, then makeOperationList reads the provider
 * once and, for every position whose index changes, setChangedContentValue queues one update for
 * the matching row. The queued updates are sent together with applyBatch, and the listener gets OK
 * or UNKNOWN. The caller supplies indexList, where position i holds the old cityIndex of the city
 * that should end up at index i.
 */
package com.lge.sizechangable.weather.platform.rearrange;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.lge.sizechangable.weather.export.WeatherProvider;
import com.lge.sizechangable.weather.export.WeatherStatus;
import com.lge.sizechangable.weather.platform.util.WLog;

import java.util.ArrayList;

public class ReArrangeCityThread extends Thread {
	private final String mTAG = "ReArrangeThr";

	private Context mContext = null;
	private ReArrangeCityListener mListener = null;
	/**
	 * Position is the new index and the stored value is the old one, so {1,0,2} swaps the first
	 * two cities and leaves index 2 alone.
	 */
	private int[] mIndexList = null;
	private ContentResolver mResolver = null;

	public ReArrangeCityThread(Context context, int[] indexList,
			ReArrangeCityListener listener) {
		mContext = context;
		mIndexList = indexList;
		mListener = listener;
		mResolver = mContext.getContentResolver();
	}

	@Override
	public void run() {
		// Invalid parameters report UNKNOWN without touching the provider.
		if (!isValidParameter()) {
			if (mListener != null) {
				mListener.onResult(WeatherStatus.UNKNOWN);
			}
		} else {
			ArrayList<ContentProviderOperation> opList = makeOperationList();

			try {
				// All updates go in one batch. Either exception reports UNKNOWN instead of OK. A
				// null cursor leaves an empty list, which is still passed to applyBatch.
				mResolver.applyBatch("com.lge.sizechangable.weather.platform.provider", opList);
				mListener.onResult(WeatherStatus.OK);
			} catch (RemoteException e) {
				e.printStackTrace();
				mListener.onResult(WeatherStatus.UNKNOWN);
			} catch (OperationApplicationException e) {
				e.printStackTrace();
				mListener.onResult(WeatherStatus.UNKNOWN);
			}

			super.run();
		}
	}

	private ArrayList<ContentProviderOperation> makeOperationList() {
		ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();

		// The query runs once, before any update is applied, so every lookup sees the original
		// indexes. That is why a swap such as {1,0} does not let the first update hide the second
		// row.
		Cursor cursor = mResolver.query(WeatherProvider.WEATHER_PLATFORM_URI,
				new String[] { "_id", "cityIndex", "cityName" }, null, null, null);

		int from = -1, dest = -1;

		if (cursor == null) {
			WLog.w(mTAG, "cursor is null.");
		} else {
			for (int i = 0; i < mIndexList.length; i++) {
				dest = i;
				from = mIndexList[i];

				// Unchanged positions queue nothing. For {0,2,1}, only 2 -> 1 and 1 -> 2 become
				// operations.
				if (dest != from) {
					setChangedContentValue(opList, cursor, from, dest);

					WLog.d(mTAG, "change index : " + from + " -> " + dest);
				}
			}
		
			cursor.close();
		}

		return opList;
	}

	private void setChangedContentValue(ArrayList<ContentProviderOperation> opList, Cursor cursor,
			int from, int dest) {
		// Each call rewinds the shared cursor and stops at the first row whose textual cityIndex
		// parses to from. If no row matches, nothing is queued.
		if (cursor.moveToFirst()) {
			do {
				if (from == Integer.parseInt(
						cursor.getString(cursor.getColumnIndex("cityIndex")))) {
					ContentValues value = new ContentValues();
					// The new index is written as a string, in the same form the column is read
					// back and parsed above.
					value.put("cityIndex", Integer.toString(dest));

					// The row's _id is used both in the URI path and in the selection, so each
					// operation touches only that row.
					ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(
							Uri.withAppendedPath(WeatherProvider.WEATHER_PLATFORM_URI,
									"/#"
											+ cursor.getString(cursor.getColumnIndex("_id"))));

					opList.add(builder.withSelection("_id = '"
							+ cursor.getString(cursor.getColumnIndex("_id")) + "'", null)
							.withValues(value).build());

					break;
				}
			} while (cursor.moveToNext());
		}
	}

	/**
	 * The checks run in the order context, index list, listener. Only the first null found is
	 * logged.
	 */
	private boolean isValidParameter() {
		boolean ret = false;

		if (mContext == null) {
			WLog.w(mTAG, "Parameter checker : context is null.");
		} else if (mIndexList == null) {
			WLog.w(mTAG, "Parameter checker : index list is null.");
		} else if (mListener == null) {
			WLog.w(mTAG, "Parameter checker : listener is null.");
		} else {
			ret = true;
		}

		return ret;
	}

}
