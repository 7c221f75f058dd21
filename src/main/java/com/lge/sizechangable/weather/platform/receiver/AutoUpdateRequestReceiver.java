/*
 * Turns a board-state broadcast for the concierge category, when its state extra is true, into a
 * non-user automatic weather update request sent to the platform package.
 */
package com.lge.sizechangable.weather.platform.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AutoUpdateRequestReceiver extends BroadcastReceiver {
    private static final String BOARD_STATE_CHANGED = "com.lge.mrg.service.BOARD_STATE_CHANGED";
    private static final String CATEGORY_CONCIERGE = "com.lge.intent.category.CONCIERGE";

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // The constants are the receivers of equalsIgnoreCase, so a missing action or category
        // simply fails the match.
        if (BOARD_STATE_CHANGED.equalsIgnoreCase(action)) {
            String category = intent.getStringExtra("category");
            if (CATEGORY_CONCIERGE.equalsIgnoreCase(category)) {
                boolean state = intent.getBooleanExtra("state", false);
                if (state) {
                    sendAutoUpdate(context, "widget_on");
                }
            }
        }
    }

    private void sendAutoUpdate(Context context, String cause) {
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.lge.sizechangable.weather.action.autoupdate");
        sendIntent.setPackage("com.lge.sizechangable.weather.platform");
        sendIntent.putExtra("UPDATE_KEY_FROM_WHERE", cause);
        // Marks the request as not user-initiated, and the cause extra is fixed to widget_on.
        sendIntent.putExtra("UPDATE_KEY_BY_USER", false);
        context.sendBroadcast(sendIntent);
    }
}
