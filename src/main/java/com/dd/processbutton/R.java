package com.dd.processbutton;

public final class R {

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131624374;
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131689739;
        public static final int TextAppearance_Compat_Notification_Info = 2131689740;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131689741;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131689742;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131689743;
        public static final int TextAppearance_Compat_Notification_Media = 2131689744;
        public static final int TextAppearance_Compat_Notification_Time = 2131689745;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131689746;
        public static final int TextAppearance_Compat_Notification_Title = 2131689747;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131689748;
        public static final int Widget_Compat_NotificationActionContainer = 2131689872;
        public static final int Widget_Compat_NotificationActionText = 2131689873;
        public static final int Widget_Support_CoordinatorLayout = 2131689885;
    }

    public static final class layout {
        public static final int notification_action = 2131427467;
        public static final int notification_action_tombstone = 2131427468;
        public static final int notification_media_action = 2131427469;
        public static final int notification_media_cancel_action = 2131427470;
        public static final int notification_template_big_media = 2131427471;
        public static final int notification_template_big_media_custom = 2131427472;
        public static final int notification_template_big_media_narrow = 2131427473;
        public static final int notification_template_big_media_narrow_custom = 2131427474;
        public static final int notification_template_custom_big = 2131427475;
        public static final int notification_template_icon_group = 2131427476;
        public static final int notification_template_lines_media = 2131427477;
        public static final int notification_template_media = 2131427478;
        public static final int notification_template_media_custom = 2131427479;
        public static final int notification_template_part_chronometer = 2131427480;
        public static final int notification_template_part_time = 2131427481;
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131361800;
        public static final int status_bar_notification_info_maxnum = 2131361812;
    }

    public static final class id {
        public static final int action0 = 2131296269;
        public static final int action_container = 2131296278;
        public static final int action_divider = 2131296280;
        public static final int action_image = 2131296281;
        public static final int action_text = 2131296291;
        public static final int actions = 2131296294;
        public static final int async = 2131296323;
        public static final int blocking = 2131296330;
        public static final int bottom = 2131296331;
        public static final int cancel_action = 2131296351;
        public static final int chronometer = 2131296372;
        public static final int end = 2131296453;
        public static final int end_padder = 2131296454;
        public static final int forever = 2131296481;
        public static final int icon = 2131296529;
        public static final int icon_group = 2131296530;
        public static final int info = 2131296571;
        public static final int italic = 2131296585;
        public static final int left = 2131296598;
        public static final int line1 = 2131296602;
        public static final int line3 = 2131296603;
        public static final int media_actions = 2131296645;
        public static final int none = 2131296667;
        public static final int normal = 2131296668;
        public static final int notification_background = 2131296669;
        public static final int notification_main_column = 2131296670;
        public static final int notification_main_column_container = 2131296671;
        public static final int right = 2131296763;
        public static final int right_icon = 2131296765;
        public static final int right_side = 2131296766;
        public static final int start = 2131296830;
        public static final int status_bar_latest_event_content = 2131296831;
        public static final int tag_transition_group = 2131296844;
        public static final int text = 2131296848;
        public static final int text2 = 2131296850;
        public static final int time = 2131296864;
        public static final int title = 2131296865;
        public static final int top = 2131296870;
    }

    public static final class drawable {
        public static final int notification_action_background = 2131231037;
        public static final int notification_bg = 2131231038;
        public static final int notification_bg_low = 2131231039;
        public static final int notification_bg_low_normal = 2131231040;
        public static final int notification_bg_low_pressed = 2131231041;
        public static final int notification_bg_normal = 2131231042;
        public static final int notification_bg_normal_pressed = 2131231043;
        public static final int notification_icon_background = 2131231044;
        public static final int notification_template_icon_bg = 2131231045;
        public static final int notification_template_icon_low_bg = 2131231046;
        public static final int notification_tile_bg = 2131231047;
        public static final int notify_panel_notification_icon_bg = 2131231048;
        public static final int rect_complete = 2131231062;
        public static final int rect_complete_fun = 2131231063;
        public static final int rect_error = 2131231064;
        public static final int rect_error_fun = 2131231065;
        public static final int rect_normal = 2131231066;
        public static final int rect_normal_fun = 2131231067;
        public static final int rect_pressed = 2131231068;
        public static final int rect_pressed_fun = 2131231069;
        public static final int rect_progress = 2131231070;
        public static final int rect_progress_fun = 2131231071;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165275;
        public static final int compat_button_inset_vertical_material = 2131165276;
        public static final int compat_button_padding_horizontal_material = 2131165277;
        public static final int compat_button_padding_vertical_material = 2131165278;
        public static final int compat_control_corner_material = 2131165279;
        public static final int corner_radius = 2131165280;
        public static final int corner_radius_fun = 2131165281;
        public static final int layer_padding = 2131165359;
        public static final int layer_padding_fun = 2131165360;
        public static final int notification_action_icon_size = 2131165362;
        public static final int notification_action_text_size = 2131165363;
        public static final int notification_big_circle_margin = 2131165364;
        public static final int notification_content_margin_start = 2131165365;
        public static final int notification_large_icon_height = 2131165366;
        public static final int notification_large_icon_width = 2131165367;
        public static final int notification_main_column_padding_top = 2131165368;
        public static final int notification_media_narrow_margin = 2131165369;
        public static final int notification_right_icon_size = 2131165370;
        public static final int notification_right_side_padding_top = 2131165371;
        public static final int notification_small_icon_background_padding = 2131165372;
        public static final int notification_small_icon_size_as_large = 2131165373;
        public static final int notification_subtext_size = 2131165374;
        public static final int notification_top_pad = 2131165375;
        public static final int notification_top_pad_large_text = 2131165376;
    }

    public static final class color {
        public static final int blue_normal = 2131099703;
        public static final int blue_normal_fun = 2131099704;
        public static final int blue_pressed = 2131099705;
        public static final int blue_pressed_fun = 2131099706;
        public static final int green_applied_fun = 2131099792;
        public static final int green_complete = 2131099793;
        public static final int green_complete_fun = 2131099794;
        public static final int holo_blue_bright = 2131099799;
        public static final int holo_green_light = 2131099800;
        public static final int holo_orange_light = 2131099801;
        public static final int holo_red_light = 2131099802;
        public static final int notification_action_color_filter = 2131099822;
        public static final int notification_icon_bg_color = 2131099823;
        public static final int notification_material_background_media_default_color = 2131099824;
        public static final int primary_text_default_material_dark = 2131099844;
        public static final int purple_progress = 2131099848;
        public static final int purple_progress_fun = 2131099849;
        public static final int red_error = 2131099850;
        public static final int ripple_material_light = 2131099852;
        public static final int secondary_text_default_material_dark = 2131099853;
        public static final int secondary_text_default_material_light = 2131099854;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131034112;
    }

    public static final class attr {
        public static final int coordinatorLayoutStyle = 2130968727;
        public static final int font = 2130968839;
        public static final int fontProviderAuthority = 2130968841;
        public static final int fontProviderCerts = 2130968842;
        public static final int fontProviderFetchStrategy = 2130968843;
        public static final int fontProviderFetchTimeout = 2130968844;
        public static final int fontProviderPackage = 2130968845;
        public static final int fontProviderQuery = 2130968846;
        public static final int fontStyle = 2130968847;
        public static final int fontWeight = 2130968848;
        public static final int keylines = 2130968880;
        public static final int layout_anchor = 2130968887;
        public static final int layout_anchorGravity = 2130968888;
        public static final int layout_behavior = 2130968889;
        public static final int layout_dodgeInsetEdges = 2130968892;
        public static final int layout_insetEdge = 2130968893;
        public static final int layout_keyline = 2130968894;
        public static final int pb_colorComplete = 2130968981;
        public static final int pb_colorError = 2130968982;
        public static final int pb_colorNormal = 2130968983;
        public static final int pb_colorPressed = 2130968984;
        public static final int pb_colorProgress = 2130968985;
        public static final int pb_cornerRadius = 2130968986;
        public static final int pb_textComplete = 2130968987;
        public static final int pb_textError = 2130968988;
        public static final int pb_textProgress = 2130968989;
        public static final int statusBarBackground = 2130969093;
    }

    public static final class styleable {
        public static final int[] CoordinatorLayout = new int[] { attr.keylines, attr.statusBarBackground };

        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;

        public static final int[] CoordinatorLayout_Layout = new int[] { android.R.attr.layout_gravity, attr.layout_anchor, attr.layout_anchorGravity, attr.layout_behavior,
                attr.layout_dodgeInsetEdges, attr.layout_insetEdge, attr.layout_keyline, };

        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;

        public static final int[] FlatButton = new int[] { attr.pb_colorNormal, attr.pb_colorPressed, attr.pb_cornerRadius, };

        public static final int[] FontFamily = new int[] { attr.fontProviderAuthority, attr.fontProviderCerts, attr.fontProviderFetchStrategy, attr.fontProviderFetchTimeout,
                attr.fontProviderPackage, attr.fontProviderQuery, };

        public static final int FlatButton_pb_colorNormal = 0;
        public static final int FlatButton_pb_colorPressed = 1;
        public static final int FlatButton_pb_cornerRadius = 2;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;

        public static final int[] FontFamilyFont = new int[] { android.R.attr.font, android.R.attr.fontWeight, android.R.attr.fontStyle, attr.font, attr.fontStyle,
                attr.fontWeight, };

        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;

        public static final int[] ProcessButton = new int[] { attr.pb_colorComplete, attr.pb_colorError, attr.pb_colorProgress, attr.pb_textComplete, attr.pb_textError,
                attr.pb_textProgress, };

        public static final int ProcessButton_pb_colorComplete = 0;
        public static final int ProcessButton_pb_colorError = 1;
        public static final int ProcessButton_pb_colorProgress = 2;
        public static final int ProcessButton_pb_textComplete = 3;
        public static final int ProcessButton_pb_textError = 4;
        public static final int ProcessButton_pb_textProgress = 5;
    }

}
