package com.mivorio.dev676590.app682354;

/**
 * The attribute arrays of the app's own views.
 */
public final class ViewStyleables {
    public static final class Styleable {
        public static final int[] TintableImageView = R.styleable.TintableImageView;
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
