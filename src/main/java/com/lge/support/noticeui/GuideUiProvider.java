package com.lge.support.noticeui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.Serializable;

/**
 * Supplies the texts, icon and activity of the notice UI, and tells which permissions are
 * mandatory. It travels inside intents and bundles as a Serializable.
 */
public interface GuideUiProvider extends Serializable {

	CharSequence getDisabledFeatures(Context context, String[] permissions);
	Class<? extends NoticeUIActivity> getNoticeUIActivity();
	CharSequence getFullMessageForRequestingPermissions(Context context, String[] permissions);
	CharSequence getAppName(Context context, String[] permissions);
	Drawable getAppIcon(Context context);
	CharSequence getReasonForRequestingPermissions(Context context, String[] permissions);
	boolean isMandatoryPermission(String permission);
	CharSequence getNoticeMessageForRequestingPermission(Context context, String permission);
}
