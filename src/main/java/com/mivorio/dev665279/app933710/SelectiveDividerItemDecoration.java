/*
 * Draws a divider drawable before RecyclerView children whose view holder reports itself selected,
 * and adds spacing around the first content item and the last item. getItemOffsets reserves room
 * for the divider plus padding, and onDraw paints the divider into that gap. Both ask isSelectable
 * which children qualify, so they stay in agreement. Holders that don't implement SelectiveItem
 * fall back to selectByDefault. The orientation is fixed at construction and picks vertical or
 * horizontal geometry in both methods.
 */
package com.mivorio.dev665279.app933710;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    private int orientation;
    private Drawable divider;
    /**
     * Set true in the constructor, which moves the leading spacing from position 0 to position 1.
     */
    private boolean hasHeader;
    /**
     * Starts false, so holders without SelectiveItem get no divider unless this changes.
     */
    private boolean selectByDefault;
    private int padding;
    /**
     * Leading space for the first content item and trailing space for the last one; equal to
     * padding.
     */
    private int spacing;

    /**
     * View holders implement this to choose a divider item by item.
     */
    public interface SelectiveItem {
        boolean isSelected();
    }

    private boolean isSelectable(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof SelectiveItem) {
            SelectiveItem item = (SelectiveItem) holder;
            return item.isSelected();
        } else {
            return selectByDefault;
        }
    }

    /**
     * Reads listDivider from the theme through attrs before it validates the orientation, so an
     * invalid orientation still throws IllegalArgumentException after the drawable was obtained.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {

        // Get the drawable
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        hasHeader = true;
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        spacing = padding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int pos = parent.getChildLayoutPosition(view);
        final int count = parent.getAdapter().getItemCount();
        int end = 0;
        int start = 0;
        // else-if means an item that is both first and last gets only leading space: with
        // hasHeader and a count of 2, position 1 gets start = spacing and end = 0.
        if (pos == (hasHeader ? 1 : 0)) {
            start = spacing;
        } else if (pos == count - 1) {
            end = spacing;
        }
        // pos > 0 keeps position 0 and NO_POSITION (-1) free of a divider gap.
        if (pos > 0 && isSelectable(view, parent)) {
            start += padding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                // Leading offset = divider height + spacing + padding: with a 1px divider and 16px
                // padding, the first content item gets 1 + 16 + 16 = 33px above it.
                outRect.set(0, divider.getIntrinsicHeight() + start, 0, end);
            } else {
                outRect.set(divider.getIntrinsicWidth() + start, 0, end, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, start, 0, end);
            } else {
                outRect.set(start, 0, end, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int height = divider.getIntrinsicHeight();
            // Starts at child index 1, so the first attached child never gets a line drawn here,
            // whatever its adapter position.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (isSelectable(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Rounds the animated translation to the nearest pixel so the line moves with
                    // the item.
                    final int translationY = (int) (child.getTranslationY() + 0.5f);
                    // Subtracting the top margin from the decorated top puts the line at the outer
                    // top edge of the slot, above the padding that getItemOffsets added.
                    final int top = parent.getLayoutManager().getDecoratedTop(child) - params.topMargin + translationY;
                    final int bottom = top + height;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int width = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (isSelectable(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int translationX = (int) (child.getTranslationX() + 0.5f);
                    final int left = parent.getLayoutManager().getDecoratedLeft(child) - params.leftMargin + translationX;
                    final int right = left + width;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
