/*
 * Robolectric tests check the app's own views as its screens inflate them: the scrim drawn over
 * window insets, the tint of the state indicators, a list that lets go of its adapter on detach, a
 * divider drawn only before selected rows, a title marquee that keeps running, and Glide's decode
 * format. Each screen is started through start, which leaves the activity resumed and the main
 * looper drained. Before each test, the AudioService binder is registered so a screen that binds
 * that service can get a connection. Drawing tests measure and lay out by hand with exact sizes,
 * so every expected rectangle follows from those numbers.
 */
package com.mivorio.dev665279.app933710;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.TextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /** Records the rectangles drawn in the scrim colour. */
    private static class ScrimCanvas extends Canvas {
        /**
         * Each rectangle is copied as it is recorded, so later changes to the Rect object the view
         * passed in cannot change the list; the order of the list is the draw order the test
         * checks.
         */
        final List<Rect> scrim = new ArrayList<>();
        final int color;

        ScrimCanvas(int color) {
            this.color = color;
        }

        @Override
        public void drawRect(Rect r, Paint paint) {
            // getColor includes alpha, so only a paint with exactly the scrim colour is recorded;
            // the same RGB at another alpha is ignored.
            if (paint.getColor() == color) scrim.add(new Rect(r));
        }
    }

    @Before
    public void bindableAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        // A real service instance is created here, so a bindService call from a screen for
        // AudioService receives a binder wrapping it rather than no connection.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), new ServiceBinder<>(service));
    }

    private static <T extends Activity> ActivityController<T> start(Class<T> screen) {
        // setup() runs the activity through create, start, resume and visible; idling the main
        // looper then runs work posted during startup before any assertion.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    @Test
    public void scrimIsDrawnOverTheWindowInsets() {
        int scrimColor = ContextCompat.getColor(RuntimeEnvironment.getApplication(), R.color.scrim_inset);
        // webview_main (ScrimInsetsFrameLayout) and audio_main (ScrimInsetsLinearLayout)
        for (Class<? extends Activity> screen : Arrays.asList(Website700910.class, Radio254555.class)) {
            Activity activity = start(screen).get();
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            View root = content.getChildAt(0);
            // The insets are 5 left, 30 top, 7 right and 20 bottom, which, in the 100 by 200
            // content, gives the four scrim rectangles expected below.
            WindowInsets insets = new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(5, 30, 7, 20)).build();
            // The layout consumes the insets, so its children are not padded by them.
            assertFalse(root.dispatchApplyWindowInsets(insets).hasSystemWindowInsets());
            content.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
            // Layout is forced by hand because nothing in the test drives a real layout pass on
            // this detached measurement.
            content.layout(0, 0, 100, 200);

            ScrimCanvas canvas = new ScrimCanvas(scrimColor);
            // Drawn through the parent, so a view that will not draw would be skipped.
            content.draw(canvas);
            // The message prints every recorded rectangle, so a failure shows what was actually
            // drawn.
            assertEquals(String.valueOf(canvas.scrim), 4, canvas.scrim.size());
            // Top band spans the full width and the 30 pixel top inset.
            assertEquals(new Rect(0, 0, 100, 30), canvas.scrim.get(0));
            // Bottom band runs from 200 minus 20, which is 180, to the bottom edge.
            assertEquals(new Rect(0, 180, 100, 200), canvas.scrim.get(1));
            // Left band fills only the height between the bands, 30 to 180, with the 5 pixel inset
            // as its width.
            assertEquals(new Rect(0, 30, 5, 180), canvas.scrim.get(2));
            // Right band starts at 100 minus 7, which is 93, over the same height as the left
            // band.
            assertEquals(new Rect(93, 30, 100, 180), canvas.scrim.get(3));
        }
    }

    @Test
    public void indicatorTintFollowsItsState() {
        Activity activity = start(Radio254555.class).get();
        PorterDuffColorFilter off = new PorterDuffColorFilter(
                ContextCompat.getColor(activity, R.color.indicator_off), PorterDuff.Mode.SRC_IN);
        PorterDuffColorFilter on = new PorterDuffColorFilter(
                ContextCompat.getColor(activity, R.color.indicator_on), PorterDuff.Mode.SRC_IN);
        for (int id : new int[]{R.id.indicator_shuffle, R.id.indicator_repeat}) {
            TintableImageView indicator = (TintableImageView) activity.findViewById(id);
            assertEquals(off, indicator.getColorFilter());
            // Pressing changes the drawable state, and the tint must switch to the on colour and
            // back again when the press is released.
            indicator.setPressed(true);
            assertEquals(on, indicator.getColorFilter());
            indicator.setPressed(false);
            assertEquals(off, indicator.getColorFilter());
        }
        // The layout joins the indicators to the screen's onClick.
        assertTrue(activity.findViewById(R.id.indicator_shuffle).performClick());
        // The click handler shows the shuffle-on toast, which shows the layout wired the click
        // through to the screen.
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listDropsItsAdapterWhenDetached() {
        ActivityController<Radio254559> screen = start(Radio254559.class);
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
        assertTrue(list instanceof DetachingRecyclerView);
        // The three blank rows only give the list an adapter to hold, so the test can check that
        // it is let go.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // Destroying the screen detaches its views from the window, which is when
        // DetachingRecyclerView must clear its adapter.
        screen.pause().stop().destroy();
        assertFalse(list.isAttachedToWindow());
        assertNull(list.getAdapter());
    }

    /** A row of the given height that asks for a divider before it. */
    private static class SelectedRow extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.SelectiveItem {
        SelectedRow(ViewGroup parent) {
            super(new View(parent.getContext()));
            // With a fixed 50 pixel height, the rows stack at known positions inside the 400 pixel
            // list.
            itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
        }

        @Override
        public boolean isSelected() {
            // Always true, so every row asks for a divider before it.
            return true;
        }
    }

    @Test
    public void dividerIsDrawnInTheSpaceBeforeASelectedRow() {
        Application app = RuntimeEnvironment.getApplication();
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(app, null, LinearLayoutManager.VERTICAL);
        list.addItemDecoration(decoration);
        list.setAdapter(new RecyclerView.Adapter<SelectedRow>() {
            @Override
            public SelectedRow onCreateViewHolder(ViewGroup parent, int type) {
                return new SelectedRow(parent);
            }

            @Override
            public void onBindViewHolder(SelectedRow holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 200, 400);
        // onDraw is called directly with a plain Canvas and a null state, so this drawing path
        // must not use the state.
        decoration.onDraw(new Canvas(), list, null);
        // The divider drawable is read by reflection; its bounds are those it was last given,
        // which is for the last row drawn.
        Rect divider = ((android.graphics.drawable.Drawable) ReflectionHelpers.getField(decoration, "divider")).getBounds();
        // Drawn last for the third row: between the second row and the third, over neither.
        assertTrue(divider.height() > 0);
        // Each bound is checked against the rows on either side, so a divider overlapping the
        // second or third row fails the test.
        assertTrue(divider.toString(), list.getChildAt(1).getBottom() <= divider.top && divider.bottom <= list.getChildAt(2).getTop());
    }

    @Test
    public void titleKeepsItsMarquee() {
        Activity activity = start(Radio254555.class).get();
        TextView title = (TextView) activity.findViewById(R.id.track_title);
        assertEquals(TextUtils.TruncateAt.MARQUEE, title.getEllipsize());
        // Forty copies of the phrase are far wider than the 200 pixel layout, so the text has to
        // scroll to be seen.
        title.setText(TextUtils.join(" ", Collections.nCopies(40, "Now playing")));
        View root = activity.findViewById(android.R.id.content);
        root.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 200, 400);
        // Robolectric's window never reports itself shown, so the title is told it is.
        title.onVisibilityAggregated(true);
        title.onWindowFocusChanged(true);
        // mMarquee is TextView's internal marquee object; it exists only once a marquee has been
        // started.
        Object marquee = ReflectionHelpers.getField(title, "mMarquee");
        assertNotNull(marquee);

        // Losing focus and window focus stops a plain TextView's marquee; not this one's.
        activity.findViewById(R.id.seekbar).requestFocus();
        // The seek bar took focus and the window lost focus, which would stop a plain TextView's
        // marquee.
        title.onWindowFocusChanged(false);
        // The title still reports focus after the seek bar's request, which is what keeps its
        // marquee running.
        assertTrue(title.isFocused());
        assertFalse((Boolean) ReflectionHelpers.callInstanceMethod(marquee, "isStopped"));
    }

    @Test
    public void glideAppliesTheModuleDecodeFormat() {
        // Glide.get builds the process-wide Glide instance, applying the app's Glide module.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        try {
            assertEquals(DecodeFormat.PREFER_ARGB_8888,
                    ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
        } finally {
            // tearDown clears that instance even if the assertion fails, so later tests build a
            // new Glide rather than reuse this one.
            ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
        }
    }
}
