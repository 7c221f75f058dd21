/*
 * Wraps dialogs in retained DialogFragments tagged by an integer id. The host activity builds each
 * dialog through Callback.onDialogCreate and hears of cancel and dismiss by that id. Manager
 * shows, dismisses, cancels and looks up dialogs by id. A shown fragment is attached only after
 * its transaction runs, so Manager keeps each tag in a pending list from show until onAttach
 * reports it, and isAlive sees a dialog still being added. The host must implement Callback, which
 * createManager checks.
 */
package com.lge.sizechangable.weather.platform.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;

public class WeatherFragment_Dialog extends DialogFragment {

    public static interface Callback {
        Dialog onDialogCreate(int which, Bundle args);

        void onDialogCancel(DialogInterface dialog, int which, Bundle args);

        void onDialogDismiss(DialogInterface dialog, int which, Bundle args);
    }

    private interface OnStateChangeListener {
        void onFragmentAttach(String tag);
    }

    /**
     * Tags are this prefix plus the id, e.g. id 0 gives "dialog_tag:0", and getIdFromTag parses
     * the text after the prefix back to 0.
     */
    private static final String TAG_PREFIX = "dialog_tag:";
    private OnStateChangeListener mStateListener;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (mStateListener != null) {
            mStateListener.onFragmentAttach(getTag());
            // The manager only waits for this first attach. A retained instance that kept it
            // would keep its activity alive after a configuration change.
            mStateListener = null;
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int which = getIdFromTag(getTag());
        // The current activity builds the dialog, so after recreation the new activity supplies
        // it.
        Dialog dialog = ((Callback)getActivity()).onDialogCreate(which, getArguments());
        if (dialog == null) {
            throw new IllegalStateException("onDialogCreate(" + which + ") is null");
        }
        return dialog;
    }
    
    @Override
    public void onDestroyView() {
        // For a retained fragment the dialog is destroyed with the view on a configuration change.
        // Clearing the dismiss message stops that from dismissing and removing the fragment, so
        // the dialog is rebuilt for the new activity.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // A cancel after detaching, or on an untagged fragment, is not reported.
        if (getActivity() == null) {
            return;
        }

        String tag = getTag();
        if (tag == null) {
            return;
        }
        Callback callback = (Callback)getActivity();
        callback.onDialogCancel(dialog, getIdFromTag(getTag()), getArguments());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (getActivity() == null) {
            return;
        }

        String tag = getTag();
        if (tag == null) {
            return;
        }
        Callback callback = (Callback)getActivity();
        callback.onDialogDismiss(dialog, getIdFromTag(getTag()), getArguments());
    }

    private void setOnStateChangeListener(OnStateChangeListener listener) {
        mStateListener = listener;
    }

    private static String makeTag(int which) {
        return TAG_PREFIX + which;
    }

    private static int getIdFromTag(String tag) {
        if (tag == null) {
            throw new IllegalArgumentException("tag is null");
        }
        return Integer.parseInt(tag.substring(TAG_PREFIX.length()));
    }
    
    public static Manager createManager(Activity activity) {
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException("activity must implement Callback");
        }
        return new Manager(activity);
    }

    public static class Manager implements OnStateChangeListener {

        private final Activity mActivity;
        private final ArrayList<String> mPendingDialogs = new ArrayList<String>();

        private Manager(Activity activity) {
            mActivity = activity;
        }

        @Override
        public void onFragmentAttach(String tag) {
            mPendingDialogs.remove(tag);
        }

        /**
         * Does nothing while a dialog with this id exists or is pending, or while the activity is
         * finishing.
         */
        public void show(int which, Bundle arguments, boolean cancelable) {
            if (!isAlive(which)) {
                if (!mActivity.isFinishing()) {
                    try {
                        String tag = makeTag(which);
                        WeatherFragment_Dialog f = new WeatherFragment_Dialog();
                        // Retained so the fragment outlives activity recreation.
                        f.setRetainInstance(true);
                        f.setArguments(arguments == null ? new Bundle() : arguments);
                        f.setCancelable(cancelable);
                        f.setOnStateChangeListener(this);
                        f.show(mActivity.getFragmentManager(), tag);

                        // Added only after show returns; if show throws because state was already
                        // saved, no tag is left pending.
                        mPendingDialogs.add(tag);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        public void show(int which, Bundle arguments) {
            show(which, arguments, true);
        }

        public void show(int which) {
            show(which, null, true);
        }

        public void dismiss(int which) {
            String tag = makeTag(which);
            FragmentManager manager = mActivity.getFragmentManager();
            Fragment fragment = manager.findFragmentByTag(tag);
            if (fragment instanceof WeatherFragment_Dialog) {
                ((WeatherFragment_Dialog)fragment).dismissAllowingStateLoss();
                mPendingDialogs.remove(tag);
            }
        }

        public void cancel(int which) {
            String tag = makeTag(which);
            FragmentManager manager = mActivity.getFragmentManager();
            Fragment fragment = manager.findFragmentByTag(tag);
            if (fragment instanceof WeatherFragment_Dialog) {
                // The host's onDialogCancel runs, then the dialog is dismissed.
                WeatherFragment_Dialog dialogFragment = (WeatherFragment_Dialog)fragment;
                dialogFragment.onCancel(dialogFragment.getDialog());
                dialogFragment.dismissAllowingStateLoss();
                mPendingDialogs.remove(tag);
            }
        }

        public boolean isAlive(int which) {
            String tag = makeTag(which);

            FragmentManager manager = mActivity.getFragmentManager();
            Fragment fragment = manager.findFragmentByTag(tag);
            // True from show onward: first through the pending list, then through the fragment
            // manager.
            return (fragment instanceof WeatherFragment_Dialog) ||
                    mPendingDialogs.contains(tag);
        }

        public Bundle getArguments(int which) {
            String tag = makeTag(which);
            FragmentManager manager = mActivity.getFragmentManager();
            Fragment fragment = manager.findFragmentByTag(tag);
            if (fragment instanceof WeatherFragment_Dialog) {
                return fragment.getArguments();
            } else {
                // A dialog that is still pending is not found here either, so this throws.
                throw new IllegalStateException("cannot find " + which);
            }
        }
    }
}
