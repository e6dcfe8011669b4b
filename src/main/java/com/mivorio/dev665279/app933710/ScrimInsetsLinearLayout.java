/*
 * Does the same as the FrameLayout scrim view but for a LinearLayout: the stored system-window
 * insets are painted with the insetForeground drawable in four strips after the children draw. It
 * reads its attribute from the ScrimInsetsFrameLayout styleable. Drawing is off until
 * fitSystemWindows supplies insets while a drawable is set.
 */
package com.mivorio.dev665279.app933710;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrimDrawable;

    /**
     * Stays null until fitSystemWindows stores a copy, and draw paints no scrim before then.
     */
    private Rect insets;

    /**
     * One rectangle is reused for all four strips on each frame.
     */
    private Rect bounds = new Rect();

    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attr) {
        super(context, attr);
        initScrim(context, attr, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        initScrim(context, attr, defStyle);
    }

    private void initScrim(Context context, AttributeSet attr, int defStyle) {

        // Uses the FrameLayout styleable, so the same insetForeground attribute works for this
        // class too.
        TypedArray a = context.obtainStyledAttributes(attr, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }
        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

        a.recycle();

        // Keeps onDraw from being required until fitSystemWindows shows there are insets and a
        // drawable.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // The canvas is moved by the scroll offset so the strips stay at the visible edges.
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
        this.insets = new Rect(insets);

        // Drawing is turned on only if a scrim drawable exists.
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true marks the insets consumed; the superclass is not called, so no padding is
        // added.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The drawable's callback is this view only while it is attached, so an animated
            // drawable can invalidate it.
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
