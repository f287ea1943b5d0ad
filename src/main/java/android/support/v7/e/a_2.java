/*
 * Holds fixed integer identifiers: a_3 maps dimension names to single int values, and b_2 pairs
 * int arrays of attribute identifiers with index constants that pick slots in those arrays.
 * Because the int fields are compile-time constants, Java copies their values into the classes
 * that read them, so a changed value reaches those classes only when they are recompiled.
 */
package android.support.v7.e;

/**
 * Has only static nested members, so it acts purely as a namespace.
 */
public final class a_2 {
    /**
     * Every value is distinct and rises with the alphabetical order of the names, with gaps
     * between the name groups.
     */
    public static final class a_3 {
        public static final int compat_button_inset_horizontal_material = 2131165275;
        public static final int compat_button_inset_vertical_material = 2131165276;
        public static final int compat_button_padding_horizontal_material = 2131165277;
        public static final int compat_button_padding_vertical_material = 2131165278;
        public static final int compat_control_corner_material = 2131165279;
        public static final int fastscroll_default_thickness = 2131165341;
        public static final int fastscroll_margin = 2131165342;
        public static final int fastscroll_minimum_range = 2131165343;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165355;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131165356;
        public static final int item_touch_helper_swipe_escape_velocity = 2131165357;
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

    /**
     * Each index constant named after an array gives a position in that array, so an array's order
     * and its indexes must change together or a lookup reads the wrong attribute.
     */
    public static final class b_2 {
        public static final int[] CoordinatorLayout = {2130968880, 2130969093};
        /**
         * Of the seven entries, only the first lies outside the range shared by the other six, and
         * that slot is index 0, the android_ layout_gravity constant.
         */
        public static final int[] CoordinatorLayout_Layout = {16842931, 2130968887, 2130968888, 2130968889, 2130968892, 2130968893, 2130968894};
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        /**
         * Indexes into the two-element CoordinatorLayout array: 0 selects 2130968880 and 1 selects
         * 2130969093.
         */
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int[] FontFamily = {2130968841, 2130968842, 2130968843, 2130968844, 2130968845, 2130968846};
        public static final int FontFamilyFont_android_font = 0;
        /**
         * The indexes follow the ascending identifier order of the array, not name order, so
         * FontFamilyFont[1] is 16844083 for fontWeight and FontFamilyFont[2] is 16844095 for
         * fontStyle.
         */
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 2130968839, 2130968847, 2130968848};
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        /**
         * Indexes 0 to 5 cover every slot of the six-element FontFamily array.
         */
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] RecyclerView = {16842948, 16842993, 2130968833, 2130968834, 2130968835, 2130968836, 2130968837, 2130968886, 2130969030, 2130969076, 2130969089};
        /**
         * Again set by identifier order: orientation sits at 0 because 16842948 is the smallest
         * entry, and descendantFocusability follows at 1.
         */
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 2;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;
        public static final int RecyclerView_layoutManager = 7;
        public static final int RecyclerView_reverseLayout = 8;
        public static final int RecyclerView_spanCount = 9;
        /**
         * With eleven entries, 10 is the last valid index, so stackFromEnd reads the final slot.
         */
        public static final int RecyclerView_stackFromEnd = 10;
    }
}
