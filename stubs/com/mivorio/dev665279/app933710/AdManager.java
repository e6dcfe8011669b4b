// Stand-in for the ad network: this build shows no ads. The interstitial callback runs at once,
// the content-ad layout stays empty and the lifecycle hooks do nothing.
package com.mivorio.dev665279.app933710;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {
    public static void showInterstitial(Activity activity, Runnable onDone) {
        onDone.run();
    }

    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    public static void onActivityCreate(Activity activity) {
    }

    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityDestroy(Activity activity) {
    }

    public static void onActivityRestart() {
    }
}
