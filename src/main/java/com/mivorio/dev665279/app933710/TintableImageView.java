/*
 * An ImageView that applies a color filter from a ColorStateList, read from the tintColor
 * attribute or set through setTintList, and refreshes it when the drawable state changes. The
 * color for the current drawable state is picked with 0 as the fallback and combined with
 * tintMode, which starts as SRC_IN.
 */
package com.mivorio.dev665279.app933710;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tint;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTint(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadTint(context, attrs, defStyle);
    }

    private void applyTint() {
        if (tint != null) {
            setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadTint(Context context, AttributeSet attrs, int defStyle) {
        if (context == null) {
            return;
        }
        try {
            // The resource-id path goes through AppCompatResources so color selector resources
            // resolve; otherwise an inline color value is read. A NotFoundException leaves tint as
            // it was.
            TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
            int tintResId = a.getResourceId(R.styleable.TintableImageView_tintColor, 0);
            if (tintResId != 0) {
                tint = AppCompatResources.getColorStateList(context, tintResId);
            } else {
                tint = a.getColorStateList(R.styleable.TintableImageView_tintColor);
            }
            a.recycle();
            applyTint();
        } catch (Resources.NotFoundException e) {
            // Nothing to do here
        }
    }

    /**
     * A null list clears the filter; a non-null one is applied right away and the view redrawn.
     */
    public final void setTintList(ColorStateList tint, PorterDuff.Mode tintMode) {
        this.tint = tint;
        this.tintMode = tintMode;
        if (tint != null) {
            super.setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only a stateful list can yield a different color for the new state, so a fixed color is
        // not reapplied.
        if (tint != null && tint.isStateful()) {
            applyTint();
        }
    }
}
