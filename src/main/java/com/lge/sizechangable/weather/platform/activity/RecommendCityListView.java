/*
 * Shows the names from the accuweather_australia_city_name string array as a vertical list and
 * reports taps by adapter position to an IItemEventListener. The view builds its own adapter and
 * LinearLayoutManager on construction. setEnable passes through to the adapter, which rebinds
 * every row with the new enabled state.
 */
package com.lge.sizechangable.weather.platform.activity;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lge.sizechangable.weather.platform.R;

public class RecommendCityListView extends RecyclerView {

    public interface IItemEventListener {
        public void onItemClick(int position);
    }

    private Context mContext;
    private SearchCityListAdapter mSearchCityListAdapter;
    private LinearLayoutManager mLayoutManager;
    private IItemEventListener mItemEventListener;

    public RecommendCityListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initViews();
    }

    public void setEnable(boolean isEnable) {
        mSearchCityListAdapter.setEnable(isEnable);
    }

    /**
     * Must be set before the first tap, since the row click handler calls the listener without a
     * null check.
     */
    public void setItemEventListener(IItemEventListener listener) {
        mItemEventListener = listener;
    }

    private void initViews() {
        mSearchCityListAdapter = new SearchCityListAdapter(mContext);
        mLayoutManager = new LinearLayoutManager(mContext);

        setAdapter(mSearchCityListAdapter);
        setLayoutManager(mLayoutManager);
    }

    public class SearchCityListAdapter extends RecyclerView.Adapter<SearchCityListAdapter.ViewHolder> {


        private Context mContext;
        private String[] cities;
        private LayoutInflater mInflater;
        private boolean mIsEnabled = true;

        public class ViewHolder extends RecyclerView.ViewHolder {

            /**
             * This initializer runs after super(container) has set itemView, so the lookup finds
             * the title inside the inflated row.
             */
            private TextView mCityTitle = (TextView) itemView
                    .findViewById(R.id.recommend_list_item_title);

            public ViewHolder(final View container) {
                super(container);
                mCityTitle.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position comes from the layout manager for the row's container view
                        // at click time, so it follows recycling rather than the position at
                        // creation.
                        mItemEventListener.onItemClick(mLayoutManager.getPosition(container));
                    }

                });
                // Applies the flag at creation; onBindViewHolder sets it again on every bind.
                mCityTitle.setEnabled(mIsEnabled);
            }

        }

        public SearchCityListAdapter(Context context) {
            mContext = context;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            cities = mContext.getResources().getStringArray(
                    R.array.accuweather_australia_city_name);
        }

        public void setEnable(boolean isEnable) {
            mIsEnabled = isEnable;
            // Rebinding all rows is what pushes the new state to views already on screen.
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // All rows get the same type at any one time, the current orientation value;
            // onCreateViewHolder ignores it.
            return mContext.getResources().getConfiguration().orientation;
        }

        @Override
        public int getItemCount() {
            return cities.length;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.mCityTitle.setText(cities[position]);
            holder.mCityTitle.setBackgroundResource(R.drawable.ripple_effect_list_item);
            holder.mCityTitle.setEnabled(mIsEnabled);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = mInflater.inflate(R.layout.weather_activity_findcity_recommend_list_item,
                    parent, false);
            return new ViewHolder(v);
        }
    }

}
