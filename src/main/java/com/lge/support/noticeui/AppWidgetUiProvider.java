/*
 * Adds to GuideUiProvider the two hooks NoticeUIHelper calls to draw a widget's permission prompt:
 * its message and RemoteViews.
 */
package com.lge.support.noticeui;

import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

public interface AppWidgetUiProvider extends GuideUiProvider {

	RemoteViews getRemoteViews(Context context, String[] permissions, PendingIntent pi, CharSequence msg);
	CharSequence getGuideMessageForAppWidget(Context context, String[] permissions);
}
