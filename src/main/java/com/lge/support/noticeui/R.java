package com.lge.support.noticeui;

public final class R {
	public static final class string {
		public static final int disclosure_go_to_settings = 2131624004;
		public static final int bullet = 2131623972;
		public static final int disclosure_description = 2131624003;
		public static final int kcc_policy_app_permission = 2131624010;
		public static final int kcc_policy_guide_text1 = 2131624011;
		public static final int kcc_policy_guide_text2 = 2131624012;
		public static final int kcc_policy_ok = 2131624013;
		public static final int kcc_policy_permissions = 2131624014;
		public static final int kcc_policy_required = 2131624015;
		public static final int kcc_policy_settings = 2131624016;
	}

	public static final class dimen {
		public static final int first_line_margin_top_flux = 2131165305;
		public static final int first_line_margin_top = 2131165304;
		public static final int icon_size_flux = 2131165316;
		public static final int icon_size = 2131165315;
		public static final int layout_margin_end_flux = 2131165321;
		public static final int layout_margin_end = 2131165320;
		public static final int layout_margin_inter_flux = 2131165322;
		public static final int layout_margin_start_flux = 2131165324;
		public static final int layout_margin_start = 2131165323;
		public static final int second_line_margin_bottom = 2131165352;
		public static final int second_line_margin_bottom_flux = 2131165353;
		public static final int subtitle_margin_top = 2131165356;
		public static final int subtitle_margin_bottom = 2131165354;
		public static final int subtitle_margin_bottom_flux = 2131165355;
		public static final int subtitle_min_height_flux = 2131165357;
	}

	public static final class layout {
		public static final int notices_item = 2131427376;
		public static final int notices_item_flux = 2131427377;
		public static final int noticeui_activity = 2131427378;
		public static final int noticeui_activity_actionbar = 2131427379;
		public static final int noticeui_activity_contents = 2131427380;
		public static final int noticeui_activity_flux = 2131427381;
		public static final int appbar_title = 2131427358;
		public static final int dynamic_actionbar_dummy_scrollview = 2131427374;
	}

	public static final class id {
		public static final int notices_item = 2131296386;
		public static final int iconImageView = 2131296353;
		public static final int textview = 2131296456;
		public static final int noticeui_list_divider = 2131296388;
		public static final int list_subtitle = 2131296371;
		public static final int list_subtitle_divider_down = 2131296372;
		public static final int list_subtitle_divider_up = 2131296373;
		public static final int messageview = 2131296377;
		public static final int notices_list = 2131296387;
		public static final int dummy_scrollview = 2131296320;
		public static final int item_message = 2131296361;
		public static final int permissions_listview = 2131296394;
		public static final int toolbar = 2131296461;
		public static final int app_bar = 2131296284;
		public static final int coordinator_layout = 2131296304;
		public static final int all = 2131296282;
		public static final int none = 2131296384;
		public static final int button_accept = 2131296291;
		public static final int button_settings = 2131296292;
		public static final int buttonBar = 2131296288;
		public static final int buttonBarLegacy = 2131296289;
		public static final int toolbar_layout = 2131296462;
	}

	public static final class style {
		public static final int NoticeUITheme = 2131689632;
		public static final int NoticeUITheme_NoActionBar = 2131689633;
	}
}
