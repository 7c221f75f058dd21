/*
 * Extends DefaultUiProvider with a method that gives the current-location string resource as the
 * reason for requesting permissions.
 */
package com.lge.sizechangable.weather.platform.util;

import android.app.Activity;
import android.app.Service;
import android.content.Context;

import com.lge.support.noticeui.DefaultUiProvider;
import com.lge.sizechangable.weather.platform.R;

public class MyUiDevloper extends DefaultUiProvider {

    private static final long serialVersionUID = 3100829372251958836L;

    public CharSequence getReasonForRequestingPermissions(Context context, String[] permissions) {
        // All three branches return the same string, so the context type never changes the result;
        // a null context reaches the last branch and throws.
        if (context instanceof Activity) {
            return context.getResources().getString(R.string.current_location);
        } else if (context instanceof Service) {
            return context.getResources().getString(R.string.current_location);
        } else {
            return context.getResources().getString(R.string.current_location);
        }
    }
}
