/*
 * Adds a system-window scrim to RelativeLayout. The insets that fitSystemWindows receives are
 * copied, and draw paints the insetForeground drawable over the top, bottom, left and right strips
 * they describe, after the children. The attribute comes from the ScrimInsetsFrameLayout
 * styleable. The drawable's callback follows window attachment.
 */
package com.mivorio.dev665279.app933710;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Custom RelativeLayout that draws a scrim drawable over the system window insets
 * (status/navigation bar areas).
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrimDrawable;

    /**
     * Copy of the last insets received. While it is null, the scrim is skipped.
     */
    private Rect insets;

    /**
     * Shared by all four strips so draw allocates nothing per frame.
     */
    private Rect bounds = new Rect();

    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attr) {
        super(context, attr);
        initScrim(context, attr, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        initScrim(context, attr, defStyle);
    }

    private void initScrim(Context context, AttributeSet attr, int defStyle) {
        // Reads the insetForeground drawable, applying defStyle as the default style attribute.
        TypedArray a = context.obtainStyledAttributes(attr, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }
        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        // Drawing stays off until fitSystemWindows turns it on for a non-null drawable.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Children are drawn before the scrim, so the scrim covers them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Offsets by scroll position so the strips follow the visible area, not the scrolled
            // content.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            bounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);

            // Bottom
            bounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);

            // Left
            bounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);

            // Right
            bounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);

            // Restore canvas
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Stores a separate Rect, so changes the caller makes to its argument do not move the
        // strips.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        // Schedules a redraw on the next animation frame so the new insets take effect.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // The superclass is skipped, so the insets are not turned into padding; true marks them
        // consumed.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Links the drawable to this view while attached so its invalidations redraw the layout.
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback{

    }

}
