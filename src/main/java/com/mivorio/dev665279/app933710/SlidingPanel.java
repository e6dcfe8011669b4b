/*
 * A LinearLayout that reads a panel duration attribute and loads a fade animation at construction.
 * hideListener sets the view GONE once an animation it is attached to ends. SavedState carries one
 * int, visibility, through a Parcel: it is written after the superclass state and read back in the
 * same order.
 */
package com.mivorio.dev665279.app933710;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	private int duration = 300;
	private boolean animating = false;
	private Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // The 300 fallback equals the field default, so a missing panelDuration attribute keeps
        // 300.
        duration = a.getInt(R.styleable.SlidingPanel_panelDuration, 300);
		a.recycle();
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	/**
	 * Only the end of the animation matters here; start and repeat do nothing.
	 */
	Animation.AnimationListener hideListener = new Animation.AnimationListener() {
		@Override
		public final void onAnimationEnd(Animation animation) {
			setVisibility(GONE);
		}

		@Override
		public final void onAnimationRepeat(Animation animation) {
		}

		@Override
		public final void onAnimationStart(Animation animation) {
		}
	};

	static class SavedState extends View.BaseSavedState {
		int visibility;

		private SavedState(Parcel in) {
			super(in);
			// Read after super(in) so the order matches writeToParcel.
			visibility = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(visibility);
		}

		/**
		 * The framework looks up this public static Creator to rebuild the state from a Parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
