/*
 * Holds static final int constants in nested classes named after a card view. Class d pairs the
 * thirteen-entry CardView array with index constants 0 to 12. Classes c, b and a_2 hold single
 * values.
 */
package android.support.v7.b;

public final class a {
    /**
     * The two android_-prefixed indices are declared in reverse order: CardView_android_minWidth =
     * 0 yields 16843071 and CardView_android_minHeight = 1 yields 16843072, the two small values
     * at the front of the array.
     */
    public static final class d {
        public static final int CardView_android_minHeight = 1;
        public static final int CardView_android_minWidth = 0;
        public static final int CardView_cardBackgroundColor = 2;
        public static final int CardView_cardCornerRadius = 3;
        public static final int CardView_cardElevation = 4;
        public static final int CardView_cardMaxElevation = 5;
        public static final int CardView_cardPreventCornerOverlap = 6;
        public static final int CardView_cardUseCompatPadding = 7;
        public static final int CardView_contentPadding = 8;
        public static final int CardView_contentPaddingBottom = 9;
        public static final int CardView_contentPaddingLeft = 10;
        public static final int CardView_contentPaddingRight = 11;
        public static final int CardView_contentPaddingTop = 12;
        /**
         * Thirteen entries matching indices 0 to 12, so CardView_contentPaddingTop = 12 reads the
         * last, 2130968729. Inserting an entry would require renumbering every later index.
         */
        public static final int[] CardView = new int[]{16843071, 16843072, 2130968679, 2130968680, 2130968681, 2130968682, 2130968683, 2130968684, 2130968725, 2130968726, 2130968727, 2130968728, 2130968729};
    }

    public static final class c {
        public static final int Base_CardView = 2131624032;
        public static final int CardView = 2131624212;
        public static final int CardView_Dark = 2131624213;
        public static final int CardView_Light = 2131624214;
    }

    public static final class b {
        public static final int cardview_compat_inset_shadow = 2131165274;
        public static final int cardview_default_elevation = 2131165275;
        public static final int cardview_default_radius = 2131165276;
    }

    public static final class a_2 {
        public static final int cardview_dark_background = 2131099736;
        public static final int cardview_light_background = 2131099737;
        public static final int cardview_shadow_end_color = 2131099738;
        public static final int cardview_shadow_start_color = 2131099739;
    }
}
