package com.lge.sizechangable.weather.platform.activity;

import android.database.AbstractCursor;

import com.lge.sizechangable.weather.platform.dataholder.SimpleCityInfo;

import java.util.List;

/**
 * A read-only cursor over a list of SimpleCityInfo, one row per city. A null list is an empty
 * cursor. Its only column is "_id", which CursorAdapter requires and which holds the row position.
 */
public class CityListCursorAdapter extends AbstractCursor {
    private static final String[] COLUMNS = { "_id" };

    private final List<SimpleCityInfo> mCities;

    public CityListCursorAdapter(List<SimpleCityInfo> cities) {
        mCities = cities;
    }

    /**
     * The city of the current row, or null when the cursor is before the first or after the last
     * row.
     */
    public SimpleCityInfo getCityHolder() {
        int position = getPosition();
        if (position < 0 || position >= getCount()) {
            return null;
        }
        return mCities.get(position);
    }

    @Override
    public int getCount() {
        return mCities == null ? 0 : mCities.size();
    }

    @Override
    public String[] getColumnNames() {
        return COLUMNS;
    }

    @Override
    public String getString(int column) {
        return String.valueOf(getLong(column));
    }

    @Override
    public short getShort(int column) {
        return (short) getLong(column);
    }

    @Override
    public int getInt(int column) {
        return (int) getLong(column);
    }

    @Override
    public long getLong(int column) {
        checkPosition();
        return getPosition();
    }

    @Override
    public float getFloat(int column) {
        return getLong(column);
    }

    @Override
    public double getDouble(int column) {
        return getLong(column);
    }

    @Override
    public boolean isNull(int column) {
        return false;
    }
}
