/*
 * A TextView that always reports itself focused. It passes focus and window-focus changes to the
 * superclass only when focus is gained. Behaviour TextView ties to focus, such as a marquee,
 * therefore keeps running after focus actually moves elsewhere.
 */
package com.mivorio.dev665279.app933710;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isFocused() {
        // Always true, whatever the real focus state is.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Losing focus is dropped, so the superclass only ever sees focus being gained.
        if(focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Losing window focus is dropped too, so TextView never hears that the window lost focus.
        if(focused)
            super.onWindowFocusChanged(focused);
    }
}
