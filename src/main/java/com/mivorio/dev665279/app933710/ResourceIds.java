package com.mivorio.dev665279.app933710;

/**
 * Attribute arrays of the custom views, as declared in res/values/views.xml.
 */
final class ResourceIds {
    static final class StyleableIds {
        /** Index 0: the scrim drawable or colour; shared by the three scrim layouts. */
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
        /** Index 0: the tint colour or colour state list. */
        static final int[] TintableImageView = R.styleable.TintableImageView;
        /** Index 0: the duration in ms. */
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
