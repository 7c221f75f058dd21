/*
 * Lets the user tick stored weather cities and delete them through the bound weather service.
 * mInfos holds the city records keyed by row position as a decimal string. mSelectedList is a
 * parallel list of CHECKED/UNCHECKED flags with a running count. Both are shared by the list
 * adapter, the row click handler, the action-bar select-all box and the done button, and each
 * selection change updates the count label, select-all box and done button together. onResume
 * loads the cities and builds the views, the done button opens a confirmation whose delete button
 * sends the chosen city indexes to the service, and the result posted to mHandler closes the
 * screen with RESULT_OK.
 */
package com.lge.sizechangable.weather.platform.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lge.sizechangable.weather.export.IWeatherServiceCommonListener;
import com.lge.sizechangable.weather.export.WeatherProvider;
import com.lge.sizechangable.weather.export.WeatherStatus;
import com.lge.sizechangable.weather.platform.R;
import com.lge.sizechangable.weather.platform.dataholder.SimpleCityInfo;
import com.lge.sizechangable.weather.platform.util.Utils;
import com.lge.sizechangable.weather.platform.util.WLog;
import com.lge.sizechangable.weather.platform.worker.WeatherUpdateWorker;

import java.util.ArrayList;
import java.util.Map;

public class RemoveCityActivity extends WeatherClient {
    protected final String mTAG = "RemoveCityA";
    /**
     * Per-row flag values stored in SelectedList; removeSelectedCities sends a city index only for
     * rows flagged CHECKED.
     */
    private static final int UNCHECKED = 0;
    private static final int CHECKED = 1;
    private CheckBoxAdapter mAdapter;
    /**
     * References to one row's views, built in getView and stored as that row view's tag.
     */
    static class ViewHolder {
        LinearLayout textLayout;
        CheckBox check;
        TextView title;
        TextView subTitle;
        ImageView current;
    }

    private ListView cityListView;
    private CheckBox selectAllCheck;
    private TextView selectNumTextBox;
    private Button doneButton;
    private Button cancelButton;

    /**
     * Created in onRestoreInstanceState or by the first setListView and then reused, so its size
     * stays that of the city list when it was created, even after mInfos is reloaded.
     */
    private SelectedList mSelectedList = null;
    /**
     * Confirmation dialog from the done button; only one is kept, and it is dismissed when
     * deleting starts or the screen is destroyed.
     */
    private AlertDialog mDialog = null;

    /**
     * Indeterminate "deleting" dialog shown while the service removes cities; mHandler dismisses
     * it when a result arrives.
     */
    private ProgressDialog progressDialog = null;
    private Context mContext = null;
    /**
     * City records keyed by row position as a decimal string, such as "0" or "1", which is how the
     * adapter and removeSelectedCities look them up.
     */
    private Map<String, SimpleCityInfo> mInfos = null;

    /**
     * The platform service is bound before the layout is inflated. The orientation comes from an
     * integer resource, so its value can differ by resource configuration. The list itself is
     * built in onResume, not here.
     */
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;

        bindPlatformService();
        setContentView(R.layout.weather_activity_delete);
        if (getResources() != null) {
            int orientation = getResources().getInteger(R.integer.manifest_screen_orientation_config);
            setRequestedOrientation(orientation);
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Unbinds the service and dismisses both dialogs so none stays attached to the window of the
     * activity being destroyed.
     */
    protected void onDestroy() {
        unBindPlatformService();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }

        super.onDestroy();
    }

    /**
     * Runs after onCreate and before onResume, so the restored flags are already in mSelectedList
     * when setListView keeps an existing list instead of building a fresh all-UNCHECKED one.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        ArrayList <Integer>tempArraylist = savedInstanceState.getIntegerArrayList("WEATHER_REMOVE_STATE_SAVE");

        // The constructor fills one UNCHECKED flag per current city, which clear() discards in
        // favour of the saved flags.
        SelectedList tempSelectedList = new SelectedList();
        tempSelectedList.clear();
        tempSelectedList.addAll(tempArraylist);
        if (mSelectedList == null) {
            mSelectedList = new SelectedList();
        }
        // copyFrom recounts the CHECKED entries, so the selected counter matches the restored
        // flags.
        mSelectedList.copyFrom(tempSelectedList);

        super.onRestoreInstanceState(savedInstanceState); 
    }
    
    /**
     * Saves the per-row flags so ticks survive recreation, plus whether the confirmation dialog
     * was showing.
     */
    protected void onSaveInstanceState(Bundle outState) {
        outState.putIntegerArrayList("WEATHER_REMOVE_STATE_SAVE", mSelectedList);
        if (mDialog != null) {
            outState.putBoolean("DIALOG_STATE", mDialog.isShowing());
        }
        
        super.onSaveInstanceState(outState);
    }

    /**
     * Pairs with the registration in onResume, so the observer reloads the list only between
     * onResume and onPause.
     */
    protected void onPause() {
        getContentResolver().unregisterContentObserver(mDataObserver);
        super.onPause();
    }

    /**
     * Each time the screen returns it registers the observer, reloads the cities from the provider
     * and rebuilds the views around the current selection.
     */
    protected void onResume() {
        Utils.registerContentObserverifHasContentProvider(getApplicationContext(), getContentResolver(),
               WeatherProvider.WEATHER_PLATFORM_URI, true, mDataObserver);

        mInfos = mPlatformUtils.getCityList();
        setListView();
        // When the city count no longer matches the flag list, for example 4 cities now but 5
        // flags kept from before, the select-all box is cleared and any open confirmation is
        // closed; mSelectedList itself is left as it is.
        if (mInfos.size() != mSelectedList.size()) {
            selectAllCheck.setChecked(false);
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }

        super.onResume();
    }

    /**
     * Creates the flag list on first use only; later calls rebuild the views around the existing
     * selection.
     */
    private void setListView() {
        if (mSelectedList == null)
            mSelectedList = new SelectedList();

        refreshListView();
    }

    /**
     * Rebuilds the action bar, buttons and list adapter from the current mInfos and mSelectedList;
     * called again from the observer whenever the provider data changes.
     */
    private void refreshListView() {
        setActionbar();
        setButtonLayout();

        cityListView = (ListView) findViewById(R.id.weather_activity_delete_list);
        cityListView.setDivider(null);
        cityListView.setDividerHeight(0);
       
        cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions past the end of the flag list are ignored, which can happen when
                // mInfos has grown since mSelectedList was created.
                if (position >= 0 && position < mSelectedList.size()) {
                    // toggleStatus updates the count, select-all box and done button; the tapped
                    // row's checkbox is set directly here rather than redrawing the whole list,
                    // and the new state is announced for accessibility.
                    int status = mSelectedList.toggleStatus(position);
                    if (status == CHECKED) {
                        ((CheckBox) view.findViewById(R.id.weather_activity_delete_item_check)).setChecked(true);
                        speakChangedState(true);
                    } else {
                        ((CheckBox) view.findViewById(R.id.weather_activity_delete_item_check)).setChecked(false);
                        speakChangedState(false);
                    }
                }
            }
        });

        mAdapter = new CheckBoxAdapter();
        cityListView.setAdapter(mAdapter);
        cityListView.requestFocus();
    }

    /**
     * Any result from removeCity ends the screen with RESULT_OK. Only REMOVE_OK also shows the
     * "deleted" toast.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case WeatherStatus.REMOVE_OK:
                Toast.makeText(mContext, R.string.sp_deleted_NORMAL, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            
            mSelectedList.setDeselectAll();
            setResult(RESULT_OK);
            finish();
        }
    };

    /**
     * Built with mHandler, so onChange runs on that handler's thread and reloads the cities
     * whenever data under the platform URI changes. mHandler is declared above this field because
     * field initializers run in order, and a later declaration would still be null here.
     */
    ContentObserver mDataObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            mInfos = mPlatformUtils.getCityList();
            setListView();
        }
    };

    /**
     * Done starts enabled only if at least one row is ticked; toggleStatus and the select-all
     * methods keep it in step afterwards.
     */
    private void setButtonLayout() {
        doneButton = (Button) findViewById(R.id.weather_activity_delete_button_done);
        cancelButton = (Button) findViewById(R.id.weather_activity_delete_button_cancel);

        if (mSelectedList.getSelectedCount() > 0) {
            doneButton.setEnabled(true);
        } else {
            doneButton.setEnabled(false);
        }

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String alertMessage = null;
                AlertDialog dlg = null;
                // More than one selected city gets the plural confirmation text; otherwise the
                // single-city text is used.
                if (mSelectedList.getSelectedCount() > 1) {
                    alertMessage = getString(R.string.sp_deleteSelectedCities_dialog_NORMAL);
                    dlg = showAlertDialog(alertMessage,mSelectedList);
                } else {
                    alertMessage = getString(R.string.sp_deleteThisCity_dialog_NORMAL);
                    dlg = showAlertDialog(alertMessage,mSelectedList);    
                }
                // Any earlier confirmation dialog is dismissed before the new one takes its place
                // in mDialog, so only one is shown at a time.
                if (dlg != null) {
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog = dlg;
                        mDialog.show();
                    } else {
                        mDialog = dlg;
                        mDialog.show();
                    }
                }
            };
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            };
        });
    }

    /**
     * Replaces the action bar with a custom view holding the select-all box and the "N selected"
     * label, both filled from mSelectedList.
     */
    private void setActionbar() {
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.weather_activity_delete_actionbar);

        final View actionView = actionBar.getCustomView();

        selectAllCheck = (CheckBox) actionView
                .findViewById(R.id.weather_activity_delete_actionbar_select_all_checkbox);
        selectNumTextBox = (TextView) actionView.findViewById(R.id.weather_activity_delete_actionbar_number);
        selectNumTextBox.setText(getString(R.string.sp_sp_selected_NORMAL, mSelectedList.getSelectedCount()));

        // isSelectedAll is also true for an empty list, since 0 selected equals size 0, so with no
        // cities the box starts checked.
        if (mSelectedList.isSelectedAll()) {
            selectAllCheck.setChecked(true);
        }
        // A tap has already toggled the box: checked selects every row, unchecked clears them.
        selectAllCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectAllCheck.isChecked()) {
                    mSelectedList.setSelectAll();
                } else {
                    mSelectedList.setDeselectAll();
                }
            }
        });
    }

    /**
     * When accessibility is on, sends an event whose text is the selected or unselected phrase, so
     * the checkbox's new state is spoken.
     */
    private void speakChangedState(boolean isChecked) {
        AccessibilityManager am = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
        if (am != null && am.isEnabled()) {
            AccessibilityEvent aev = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            if (aev != null){
                aev.getText().add(getString(isChecked ? R.string.accessibility_compound_button_selected
                            : R.string.accessibility_compound_button_unselected));
                am.sendAccessibilityEvent(aev);
            }
        }
    }

    /**
     * Builds the dialog without showing it; the caller shows it. The delete button starts removal
     * only when at least one flag is CHECKED, and cancel just closes the dialog.
     */
    public AlertDialog showAlertDialog(String alertMessage, final SelectedList sl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(alertMessage);
        builder.setPositiveButton(getString(R.string.sp_delete_NORMAL), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInt, int which) {
                if (sl.contains(CHECKED)) {
                    removeSelectedCities(sl);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.sp_cancel_NORMAL), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInt, int which) {
            }
        });

        return builder.create();
    };

    /**
     * Sends the removal request and shows a blocking progress dialog. mHandler dismisses it when
     * the service reports a result, or with a failure result when no request could be sent.
     */
    private void removeSelectedCities(final SelectedList sl) {
        if (mDialog != null) {
            mDialog.dismiss();
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // sendEmptyMessage only queues the message, so this method still runs to the end and shows
        // the progress dialog before mHandler handles REMOVE_NG.
        if (mWeatherService == null) {
            WLog.w(mTAG, "binding failed.");
            // No request goes out, so the failure result ends the screen and its progress dialog.
            mHandler.sendEmptyMessage(WeatherStatus.REMOVE_NG);
        }

        // One entry per row: the city's cityIndex for a ticked row and -1 for every other row.
        // Example: 3 rows with rows 0 and 2 ticked and cityIndex "5" and "7" gives {5, -1, 7}.
        int[] removeIndexArr = new int[sl.size()];

        for (int i = 0; i < sl.size(); i++) {
            if (sl.get(i) == CHECKED) {
                try {
                    removeIndexArr[i] = Integer.parseInt(mInfos.get(Integer.toString(i)).mCityIndex); 
                    // A pending single update for the city being removed is cancelled, identified
                    // by its current-location flag and location ID.
                    new WeatherUpdateWorker(mContext).cancelSingleUpdate(Boolean.parseBoolean(
                            mInfos.get(Integer.toString(i)).mCurrentLocation),
                            mInfos.get(Integer.toString(i)).mLocationID);
                } catch (NullPointerException e) {
                    // A ticked row with no record is sent as -1, the same as an unticked row.
                    e.printStackTrace();
                    removeIndexArr[i] = -1;
                }
            } else {
                removeIndexArr[i] = -1;
            }
        }

        if (mWeatherService != null) { 
            try {
                // The listener only posts the status to mHandler, so the result is handled on the
                // handler's thread whatever thread calls onResult.
                mWeatherService.removeCity(new IWeatherServiceCommonListener.Stub() {
                    @Override
                    public void onResult(int status) throws RemoteException {
                        mHandler.sendEmptyMessage(status);
                    }
                }, removeIndexArr, getPackageName());
            } catch (RemoteException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(WeatherStatus.REMOVE_NG);
            }
        }

        // Shown after the request is sent. A result, including a REMOVE_NG queued above, is
        // handled only after this method returns, so mHandler finds this dialog and dismisses it.
        progressDialog = ProgressDialog.show(mContext, "", getString(R.string.sp_deleting_NORMAL), true);
    }

    /**
     * Adapter over mInfos: the row count is the map size, and each row's record is looked up with
     * its position as a string key.
     */
    private class CheckBoxAdapter extends BaseAdapter {
        ViewHolder holder;

        @Override
        /**
         * Make a view to hold each row.
         */
        public View getView(int position, View customView, ViewGroup parent) {
            // Recycled row views are reused, but a new holder is filled by looking up the child
            // views again on every call.
            if (customView == null) {
                customView = getLayoutInflater().inflate(R.layout.weather_activity_delete_item, parent, false);
            }
            holder = new ViewHolder();
            holder.textLayout = (LinearLayout) customView.findViewById(R.id.weather_activity_delete_item_text_layout);
            holder.check = (CheckBox) customView.findViewById(R.id.weather_activity_delete_item_check);
            holder.title = (TextView) customView.findViewById(R.id.weather_activity_delete_item_city);
            holder.subTitle = (TextView) customView.findViewById(R.id.weather_activity_delete_item_country);
            holder.current = (ImageView) customView.findViewById(R.id.weather_activity_delete_item_current);
            // A missing record throws inside the try and is only logged, so that row keeps the
            // contents of its recycled view or the layout's defaults.
            SimpleCityInfo info = mInfos.get(Integer.toString(position));
            try {
                if (Boolean.parseBoolean(info.mCurrentLocation)) {
                    holder.current.setVisibility(View.VISIBLE);
                } else {
                    holder.current.setVisibility(View.GONE);
                }
                // The checkbox is set from mSelectedList, so ticks survive scrolling and
                // notifyDataSetChanged.
                holder.check.setChecked(mSelectedList.isSelected(position));

                holder.title.setText(info.getDistrictAndCity());
                holder.subTitle.setText(info.getAdminAndCountry());

                // The text layout gets one description, the title and subtitle joined by ", ", so
                // accessibility reads the row as a whole.
                StringBuilder description = new StringBuilder();
                description.append(holder.title.getText() + ", ");
                description.append(holder.subTitle.getText());
                holder.textLayout.setContentDescription(description);
                holder.title.setContentDescription("!");
                holder.subTitle.setContentDescription("!");
            } catch (NullPointerException e) {
                WLog.w(mTAG, "null pointer exception in " + position + " !!");
                WLog.w(mTAG, "position : " + position);
            }

            // Tags the checkbox with its row position and the row view with its holder.
            holder.check.setTag(Integer.valueOf(position));
            customView.setTag(holder);

            return customView;
        }

        @Override
        public int getCount() {
            return mInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return mInfos.get(Integer.toString(position));
        }

        /**
         * Uses the location ID as a number. A non-numeric ID is trimmed by convertLocationID and
         * parsed again, and a missing record gives 0.
         */
        @Override
        public long getItemId(int position) {
            long id = 0;
            try {
                id = Long.parseLong(mInfos.get(Integer.toString(position)).mLocationID);
            } catch (NullPointerException e) {
                e.printStackTrace();
                WLog.w(mTAG, "null pointer exception : " + position);
            } catch (NumberFormatException e) {
                String temp = convertLocationID(mInfos.get(Integer.toString(position)).mLocationID);
                id = Long.parseLong(temp);
            }
            return id;
        }
        
        /**
         * Keeps the text after the first "-" and then the part before the first "_"; for example
         * "ab-123_x" becomes "123". A null key becomes "NA".
         */
        private String convertLocationID(String key){
            String result;
            if(key == null){
                result = "NA";
            }else{
                result = key;
                if(result.contains("-")){
                    result = result.substring(result.indexOf("-")+1);
                }
                if(result.contains("_")){
                    result = result.substring(0,result.indexOf("_"));
                }
            }
            return result;
        }
    }

    /**
     * One Integer flag per city position, plus selected, the count of CHECKED entries, which the
     * methods below keep in step; inherited calls such as addAll leave it unchanged. Its mutators
     * also update the select-all box, done button and count label, so those views must exist
     * before they run.
     */
    private class SelectedList extends ArrayList<Integer> {
        private static final long serialVersionUID = -9023677926364204472L;

        int selected;

        /**
         * Starts with one UNCHECKED flag per city, loading mInfos first if it has not been loaded
         * yet.
         */
        public SelectedList() {
            if (mInfos == null) {
                mInfos = mPlatformUtils.getCityList();
            }
            for (int i = 0; i < mInfos.size(); i++) {
                add(i, Integer.valueOf(UNCHECKED));
            }

            selected = 0;
        }

        public int getSelectedCount() {
            return selected;
        }
        
        public void copyFrom(SelectedList tempList){
            this.clear();
            selected = 0;
            for (int i = 0; i < tempList.size(); i++) {
                mSelectedList.add(tempList.get(i));
                if(tempList.isSelected(i)){
                    selected++;
                }
            }
        }
        /**
         * Flips one row and returns its new flag. Example: with 3 rows and 2 ticked, ticking the
         * last row makes selected 3, equal to size(), so select-all becomes checked and done stays
         * enabled.
         */
        public int toggleStatus(final int position) {
            int result;
            if (isSelected(position)) {
                selected--;
                set(position, UNCHECKED);
                result = UNCHECKED;
            } else {
                selected++;
                set(position, CHECKED);
                result = CHECKED;
            }

            if (selected == size()) {
                selectAllCheck.setChecked(true);
            } else {
                selectAllCheck.setChecked(false);
            }

            if (selected == 0) {
                doneButton.setEnabled(false);
            } else {
                doneButton.setEnabled(true);
            }

            selectNumTextBox.setText(getString(R.string.sp_sp_selected_NORMAL, mSelectedList.getSelectedCount()));

            return result;
        }

        /**
         * Positions past the end count as unselected.
         */
        public boolean isSelected(final int position) {
            boolean result = false;
            if (position < size() && get(position) == CHECKED) {
                result = true;
            }
            return result;
        }

        /**
         * Besides setting every flag, redraws the list through mAdapter so each row's checkbox
         * follows.
         */
        public void setSelectAll() {
            for (int i = 0; i < this.size(); i++) {
                this.set(i, CHECKED);
            }
            selected = this.size();
            selectAllCheck.setChecked(true);
            mAdapter.notifyDataSetChanged();
            doneButton.setEnabled(true);
            selectNumTextBox.setText(getString(R.string.sp_sp_selected_NORMAL, selected));
        }

        /**
         * Used by the select-all box and by mHandler, which clears the flags just before the
         * screen finishes.
         */
        public void setDeselectAll() {
            for (int i = 0; i < this.size(); i++) {
                this.set(i, UNCHECKED);
            }
            selected = 0;
            selectAllCheck.setChecked(false);
            mAdapter.notifyDataSetChanged();
            doneButton.setEnabled(false);
            selectNumTextBox.setText(getString(R.string.sp_sp_selected_NORMAL, selected));
        }

        public boolean isSelectedAll() {
            return this.size() == selected ? true : false;
        }

    }
}
