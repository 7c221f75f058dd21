/*
 * Customizes DefaultUiProvider's permission notice: it gives the current-location string as the
 * reason for any permission request, marks no permission as mandatory, and shows the weather
 * permission description as the notice message.
 */
package com.lge.sizechangable.weather.platform.util;

import android.app.Activity;
import android.app.Service;
import android.content.Context;

import com.lge.sizechangable.weather.platform.R;
import com.lge.support.noticeui.DefaultUiProvider;

public class NoticeUiDeveloper extends DefaultUiProvider {

    private static final long serialVersionUID = 3100829372251958836L;

    @Override
    public CharSequence getReasonForRequestingPermissions(Context context, String[] permissions) {
        // The Activity, Service and fallback branches return the same resource, so the context
        // type never changes the result.
        if (context instanceof Activity) {
            return context.getResources().getString(R.string.current_location);
        } else if (context instanceof Service) {
            return context.getResources().getString(R.string.current_location);
        } else {
            return context.getResources().getString(R.string.current_location);
        }
    }

    @Override
    public boolean isMandatoryPermission(String permission) {
        return false;
    }

    @Override
    public CharSequence getNoticeMessageForRequestingPermission(Context context, String permission) {
        return context.getResources().getString(R.string.permdesc_weather);
    }

}
