/*
 * Supplies the fallback content NoticeUIHelper uses when a caller passes no provider. It takes the
 * app's label and icon from its ApplicationInfo, uses the stock NoticeUIActivity, and builds the
 * widget prompt from layout and strings in the internal system resources. Several text hooks
 * return null, and no permission is treated as mandatory.
 */
package com.lge.support.noticeui;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class DefaultUiProvider implements AppWidgetUiProvider, GuideUiProvider {

    private static final long serialVersionUID = 1L;

    @Override
	public CharSequence getDisabledFeatures(Context context, String[] permissions) {
		return null;
	}

	@Override
	public Class<? extends NoticeUIActivity> getNoticeUIActivity() {
		return NoticeUIActivity.class;
	}

	@Override
	public RemoteViews getRemoteViews(Context context, String[] permissions,
			PendingIntent pi, CharSequence msg) {
        // The widget_guide layout must contain both the icon and the message views; tapping the
        // icon fires pi, which the helper aims at NoticeUIActivity or at the settings screen.
        final int layoutResId = com.lge.internal.R.layout.widget_guide;
        final int iconResId = com.lge.internal.R.id.icon;
        final int msgResId = com.lge.internal.R.id.message;
        final String packageName = context.getPackageName();
        RemoteViews rv = new RemoteViews(packageName,layoutResId);
        rv.setOnClickPendingIntent(iconResId, pi);
        rv.setTextViewText(msgResId, msg);
        return rv;
	}

	@Override
	public CharSequence getGuideMessageForAppWidget(Context context, String[] permissions) {
		final CharSequence guideMsg;
        // The deny-and-disabled text is chosen once any permission is NOT_GRANTED_FIXED, the same
        // test the helper uses to send the widget tap to the settings screen instead of a prompt.
        if (!NoticeUIHelper.hasForceDeniedPermission(context, permissions)) {
            guideMsg = context.getText(com.lge.internal.R.string.guide_message_deny);
        }
        else {
            guideMsg = context.getText(com.lge.internal.R.string.guide_message_deny_and_disabled);
        }
        return guideMsg;
	}

	@Override
	public CharSequence getFullMessageForRequestingPermissions(Context context,
			String[] permissions) {
		return null;
	}

	@Override
	public CharSequence getAppName(Context context, String[] permissions) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager());
	}

	@Override
	public Drawable getAppIcon(Context context) {
        return context.getApplicationInfo().loadIcon(context.getPackageManager());
	}

	@Override
	public CharSequence getReasonForRequestingPermissions(Context context, String[] permissions) {
		// TODO get somehow
		return "<reason here>";
	}

	/**
	 * Because this returns false for every permission, grantedMandatoryPermissions reports true
	 * for any non-empty array, so with this provider the helper launches a prompt only in the
	 * disclosure or first-start cases or through requestNoticeMessage.
	 */
	@Override
	public boolean isMandatoryPermission(String permission) {
		return false;
	}

	@Override
	public CharSequence getNoticeMessageForRequestingPermission(Context context,
			String permission) {
		return null;
	}
	
	/**
	 * The class has no fields, so these hooks write and read nothing and a serialized provider, as
	 * TempService puts it in a bundle, carries only its class.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
	}
	
	private void readObject(ObjectInputStream in) throws IOException,ClassNotFoundException
	{
	}
}
