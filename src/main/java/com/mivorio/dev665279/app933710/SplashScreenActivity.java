/*
 * Shows a full-screen splash image with the app icon and a tinted loading circle. After a random
 * delay it opens a target activity found by class name, through an interstitial ad while the
 * splash is visible. onCreate posts launchRunnable on handler, and scheduleLaunch can later
 * replace it with a new delay counted from startTime. The static instance field is set in onCreate
 * and onStart and cleared in onStop, onDestroy and launchRunnable. It tells launchRunnable whether
 * to show the interstitial and tells scheduleLaunch whether there is an activity to reschedule.
 * The circle and icon are placed after layout by mapping a fixed design canvas onto the image's
 * on-screen scale.
 */
package com.mivorio.dev665279.app933710;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.util.Random;

public class SplashScreenActivity extends Activity {
    private final String tag = "SplashScreenActivity";
    private static SplashScreenActivity instance;
    private Handler handler;
    private long startTime;
    /**
     * onCreate posts launchRunnable only while this is false. A scheduleLaunch call after instance
     * is set in onCreate sets it first, so the launch is not posted twice.
     */
    private boolean scheduled = false;

    // Defines
    final String backgroundColor = "#3976F6";
    /**
     * Sizes and positions below are in the splash image's design space of designWidth by
     * designHeight pixels and are mapped to the screen through the image matrix scale.
     */
    final int iconSize = 280;
    final int loadingSize = 280;
    final int designWidth = 616;
    final int designHeight = 1200;
    final int designMaxWidth = 616;
    final int iconMaxHeight = 480;
    final String splashImageName = "1620812173099.png";
    final long minDelay = 2000;
    final long maxDelay = 5000;
    final String dashboardClassName = "Dashboard_000";

    /**
     * Scales, rounds, adds the offset, then clamps to [0, maxSize]: scale 1.5, designSize 168,
     * offset 78 and maxSize 1080 give 252 + 78 = 330.
     */
    public static int clampScaled(float scale, int designSize, int offset, int maxSize) {
        int result = Math.round(scale * designSize) + offset;
        if (result < 0) return 0;
        if (result > maxSize) return maxSize;
        return result;
    }

    public static void scheduleLaunch(long minDelay, long maxDelay) {
        if (instance != null) {
            SplashScreenActivity instance = SplashScreenActivity.instance;
            // Subtracts the time already shown from a fresh random delay, so the total splash time
            // stays in range: a random 3000 with 1200 elapsed waits 1800, and a negative remainder
            // becomes 0.
            long delay = Math.max(0, randomDelay(minDelay, maxDelay) - (System.currentTimeMillis() - instance.startTime));
            // Removes any pending launch first so only one stays queued.
            instance.handler.removeCallbacks(instance.launchRunnable);
            instance.handler.postDelayed(instance.launchRunnable, delay);
            instance.scheduled = true;
        }
    }

    /**
     * Returns null without a view or drawable. Otherwise it fills ten slots: centered left/top
     * offset, scaled size, intrinsic size, matrix scale X/Y, and view size. The offsets assume a
     * centered image: a 616-wide image at scale 1.5 is 924 wide, giving (1080 - 924) / 2 = 78 in a
     * 1080-wide view.
     */
    public static Object[] measureImage(ImageView imageView) {
        Object[] result = new Object[10];
        if (imageView == null || imageView.getDrawable() == null) return null;

        float[] imageMatrixValues = new float[9];
        imageView.getImageMatrix().getValues(imageMatrixValues);
        float imageScaleX = imageMatrixValues[Matrix.MSCALE_X];
        float imageScaleY = imageMatrixValues[Matrix.MSCALE_Y];
        result[6] = imageScaleX;
        result[7] = imageScaleY;

        Drawable d = imageView.getDrawable();
        int origW = d.getIntrinsicWidth();
        int origH = d.getIntrinsicHeight();
        result[4] = origW;
        result[5] = origH;

        int scaledWidth = Math.round(origW * imageScaleX);
        int scaledHeight = Math.round(origH * imageScaleY);
        result[2] = scaledWidth;
        result[3] = scaledHeight;

        int ivWidth = imageView.getWidth();
        int ivHeight = imageView.getHeight();
        int leftOffset = (ivWidth - scaledWidth) / 2;
        int topOffset = (ivHeight - scaledHeight) / 2;
        result[0] = leftOffset;
        result[1] = topOffset;

        result[8] = ivWidth;
        result[9] = ivHeight;

        return result;
    }

    private Runnable launchRunnable = new Runnable() {
        @Override
        public void run() { // Launch the real app
            // A null instance means the splash is stopped. In that case the target opens directly,
            // with no interstitial; failures from Class.forName are swallowed.
            if (instance == null) {
                try {
                    // The target class is the package name plus dashboardClassName. A lookup or
                    // start failure is swallowed and finish still runs.
                    Intent intent = new Intent(SplashScreenActivity.this, Class.forName(getPackageName() + "." + dashboardClassName));
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    startActivity(intent);
                } catch (Exception ignore) {
                }
                finish();
            } else {
                // Cleared before the ad so scheduleLaunch can no longer reschedule, and a later
                // run takes the direct path.
                instance = null;
                AdManager.showInterstitial(SplashScreenActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Intent intent = new Intent(SplashScreenActivity.this, Class.forName(getPackageName() + "." + dashboardClassName));
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            startActivity(intent);
                        } catch (Exception ignore) {
                        }
                        // finish is posted through handler, which was created in onCreate, so it
                        // runs on the main thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    }
                });
            }
        }
    };

    /**
     * Uniform over [minDelay, maxDelay] inclusive: 2000 and 5000 give 2000 + nextInt(3001). A
     * maxDelay of 0 returns 0. minDelay must not exceed maxDelay, or nextInt gets a non-positive
     * bound and throws.
     */
    private static long randomDelay(long minDelay, long maxDelay) {
        if (minDelay == maxDelay) return maxDelay;
        if (maxDelay == 0) return maxDelay;
        Random r = new Random();
        return (int) minDelay + r.nextInt((int) (maxDelay - minDelay) + 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the AdManager call and before scheduling, so both can see this activity.
        instance = this;
        handler = new Handler();
        AdManager.onActivityCreate(this);
        // Hides the status and navigation bars in immersive mode; onStop reduces this to the
        // layout-only flags.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
        setContentView(R.layout.splash);
        final ImageView splashView = (ImageView) findViewById(R.id.splash_view);
        final ImageView iconHolder = (ImageView) findViewById(R.id.splash_icon_holder);
        // The icon is set inside the same try, so a missing splash asset leaves both views empty;
        // the stream is closed either way.
        try (InputStream splashImage = getAssets().open(splashImageName)) {
            splashView.setImageBitmap(BitmapFactory.decodeStream(splashImage));
            iconHolder.setImageDrawable(getPackageManager().getApplicationIcon(getPackageName()));
        } catch (Exception ignore) {
        }
        final ProgressBar loadingCircle = (ProgressBar) findViewById(R.id.splash_loading_circle);
        // Posted so that it runs after layout, when the view sizes and image matrix are real.
        loadingCircle.post(new Runnable() {
            @Override
            public void run() {
                loadingCircle.getIndeterminateDrawable().setColorFilter(Color.parseColor(backgroundColor), PorterDuff.Mode.MULTIPLY);

                Object[] result = measureImage(splashView);
                // The circle is centered in design space: (616 - 280) / 2 = 168 design px, which
                // at scale 1.5 with offset 78 lands at x 330; vertically (1200 - 280) / 2 = 460.
                int lx = clampScaled((float) result[6], (designWidth - loadingSize) / 2, (int) result[0], (int) result[8]);
                int ty = clampScaled((float) result[7], (designHeight - loadingSize) / 2, (int) result[1], (int) result[9]);
                int w = Math.round(loadingSize * (float) result[6]);
                loadingCircle.setX(lx);
                loadingCircle.setY(ty);
                ViewGroup.LayoutParams params = loadingCircle.getLayoutParams();
                params.height = w;
                params.width = w;
                loadingCircle.setLayoutParams(params);

                // The icon uses iconSize, equal to loadingSize, and the same x as the circle, so
                // their left edges align; its top sits at iconMaxHeight design px.
                int wx = Math.round(iconSize * (float) result[6]);
                params = iconHolder.getLayoutParams();
                params.width = wx;
                params.height = wx;
                iconHolder.setLayoutParams(params);

                ty = clampScaled((float) result[7], iconMaxHeight, (int) result[1], (int) result[9]);
                iconHolder.setX(lx);
                iconHolder.setY(ty);
            }
        });

        // Recorded for scheduleLaunch, which measures elapsed splash time from here.
        startTime = System.currentTimeMillis();
        if (!scheduled) {
            scheduled = true;
            handler.postDelayed(launchRunnable, randomDelay(minDelay, maxDelay));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending launch so it cannot fire after destruction.
        handler.removeCallbacks(launchRunnable);
        instance = null;
        AdManager.onActivityDestroy(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        instance = this;
        AdManager.onActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing instance here makes a launch while stopped skip the interstitial; onStart sets
        // it again.
        instance = null;
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
    }
}
