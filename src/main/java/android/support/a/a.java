/*
 * Groups int constants into nested final classes with no methods and no state beyond these fields,
 * so there is no call order to respect and nothing changes at run time. Class h pairs two int
 * arrays with index constants that pick positions in them, so an array and its indices must change
 * together. Each of the other classes holds single int values, and the values of each class lie in
 * a range that does not overlap any other class's range.
 */
package android.support.a;

public final class a {
    /**
     * Constants prefixed FontFamily_ run 0 to 5 and address the six entries of FontFamily, while
     * those prefixed FontFamilyFont_ address FontFamilyFont. Declaration order is not index order:
     * FontFamilyFont_android_fontWeight = 1 picks 16844083, and FontFamilyFont_android_fontStyle =
     * 2, declared before it, picks 16844095.
     */
    public static final class h {
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        /**
         * One entry per FontFamily_ index 0 to 5, so FontFamily_fontProviderQuery = 5 reads the
         * last value, 2130968802. Inserting or removing an entry shifts every later position, and
         * the index constants above would then read the wrong value.
         */
        public static final int[] FontFamily = new int[]{2130968797, 2130968798, 2130968799, 2130968800, 2130968801, 2130968802};
        /**
         * The first three values are much smaller than the last three and are reached through the
         * android_-prefixed indices 0 to 2. The unprefixed font, fontWeight and fontStyle sit at
         * 3, 5 and 4, so FontFamilyFont_fontStyle = 4 yields 2130968803.
         */
        public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 2130968795, 2130968803, 2130968804};
    }

    /**
     * A single static final int set from a literal, so it is a compile-time constant that can
     * serve as a switch case label.
     */
    public static final class g {
        public static final int status_bar_notification_info_overflow = 2131558851;
    }

    /**
     * Six values that rise with declaration order but are not contiguous: 2131427403 is followed
     * by 2131427410. Stepping from one constant to the next by adding one would land on a value
     * not declared here.
     */
    public static final class f {
        public static final int notification_action = 2131427402;
        public static final int notification_action_tombstone = 2131427403;
        public static final int notification_template_custom_big = 2131427410;
        public static final int notification_template_icon_group = 2131427411;
        public static final int notification_template_part_chronometer = 2131427415;
        public static final int notification_template_part_time = 2131427416;
    }

    /**
     * Holds one value, separate from the single value in class g despite the similar name.
     */
    public static final class e {
        public static final int status_bar_notification_info_maxnum = 2131361802;
    }

    /**
     * Twenty-six constants, listed alphabetically, whose values also rise in that order, from
     * 2131296281 for action_container to 2131296574 for title, with gaps between most of them.
     */
    public static final class d {
        public static final int action_container = 2131296281;
        public static final int action_divider = 2131296283;
        public static final int action_image = 2131296284;
        public static final int action_text = 2131296290;
        public static final int actions = 2131296291;
        public static final int async = 2131296317;
        public static final int blocking = 2131296329;
        public static final int chronometer = 2131296341;
        public static final int forever = 2131296398;
        public static final int icon = 2131296411;
        public static final int icon_group = 2131296413;
        public static final int info = 2131296421;
        public static final int italic = 2131296424;
        public static final int line1 = 2131296438;
        public static final int line3 = 2131296439;
        public static final int normal = 2131296465;
        public static final int notification_background = 2131296466;
        public static final int notification_main_column = 2131296467;
        public static final int notification_main_column_container = 2131296468;
        public static final int right_icon = 2131296502;
        public static final int right_side = 2131296503;
        public static final int tag_transition_group = 2131296561;
        public static final int text = 2131296562;
        public static final int text2 = 2131296563;
        public static final int time = 2131296570;
        public static final int title = 2131296574;
    }

    /**
     * Twelve constants with consecutive values from 2131230931 to 2131230942, one step apart in
     * declaration order.
     */
    public static final class c {
        public static final int notification_action_background = 2131230931;
        public static final int notification_bg = 2131230932;
        public static final int notification_bg_low = 2131230933;
        public static final int notification_bg_low_normal = 2131230934;
        public static final int notification_bg_low_pressed = 2131230935;
        public static final int notification_bg_normal = 2131230936;
        public static final int notification_bg_normal_pressed = 2131230937;
        public static final int notification_icon_background = 2131230938;
        public static final int notification_template_icon_bg = 2131230939;
        public static final int notification_template_icon_low_bg = 2131230940;
        public static final int notification_tile_bg = 2131230941;
        public static final int notify_panel_notification_icon_bg = 2131230942;
    }

    /**
     * Twenty constants in two consecutive runs: the five compat_ values from 2131165277 to
     * 2131165281, then the fifteen notification_ values from 2131165356 to 2131165370.
     */
    public static final class b {
        public static final int compat_button_inset_horizontal_material = 2131165277;
        public static final int compat_button_inset_vertical_material = 2131165278;
        public static final int compat_button_padding_horizontal_material = 2131165279;
        public static final int compat_button_padding_vertical_material = 2131165280;
        public static final int compat_control_corner_material = 2131165281;
        public static final int notification_action_icon_size = 2131165356;
        public static final int notification_action_text_size = 2131165357;
        public static final int notification_big_circle_margin = 2131165358;
        public static final int notification_content_margin_start = 2131165359;
        public static final int notification_large_icon_height = 2131165360;
        public static final int notification_large_icon_width = 2131165361;
        public static final int notification_main_column_padding_top = 2131165362;
        public static final int notification_media_narrow_margin = 2131165363;
        public static final int notification_right_icon_size = 2131165364;
        public static final int notification_right_side_padding_top = 2131165365;
        public static final int notification_small_icon_background_padding = 2131165366;
        public static final int notification_small_icon_size_as_large = 2131165367;
        public static final int notification_subtext_size = 2131165368;
        public static final int notification_top_pad = 2131165369;
        public static final int notification_top_pad_large_text = 2131165370;
    }

    /**
     * Four values, not consecutive, ranging from 2131099912 to 2131099986.
     */
    public static final class a_2 {
        public static final int notification_action_color_filter = 2131099912;
        public static final int notification_icon_bg_color = 2131099913;
        public static final int ripple_material_light = 2131099982;
        public static final int secondary_text_default_material_light = 2131099986;
    }
}
