// Stand-in for com.lge.internal.R: the platform's internal resource ids that noticeui reads. Each
// name points at a public android.R resource, so every lookup finds a real resource.
package com.lge.internal;

public final class R {
	public static final class layout {
		/** Holds an ImageView with id icon and a TextView with id text1, both allowed in RemoteViews. */
		public static final int widget_guide = android.R.layout.activity_list_item;
	}

	public static final class id {
		public static final int icon = android.R.id.icon;
		/** The text view of widget_guide. */
		public static final int message = android.R.id.text1;
	}

	public static final class string {
		public static final int guide_message_deny = android.R.string.dialog_alert_title;
		public static final int guide_message_deny_and_disabled = android.R.string.dialog_alert_title;
		/** Read with one format argument, which a text without placeholders ignores. */
		public static final int alert_message = android.R.string.dialog_alert_title;
	}

	public static final class array {
		/**
		 * Read from the system resources as a package list. It holds no package name, so no
		 * package gets the disclosure screen.
		 */
		public static final int packages_with_installtime_permissions_grant = android.R.array.emailAddressTypes;
	}
}
