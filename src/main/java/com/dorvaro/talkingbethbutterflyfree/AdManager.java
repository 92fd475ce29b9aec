/*
 * Holds the activity that initialize() stores, so the static ad calls can find its views and pass
 * the ad SDK an activity; initialize() must run before either show method.
 */
package com.dorvaro.talkingbethbutterflyfree;

import android.app.Activity;
import android.view.ViewGroup;

import com.appbrain.AppBrain;
import com.appbrain.AppBrainBanner;

public class AdManager {
    private static Activity activity;

    public static void initialize(Activity activity) {
        AdManager.activity = activity;
    }

    /** Shows the ad SDK's banner in mainLayout, which the upgrade hides. */
    public static void showBanner() {
        ((ViewGroup) activity.findViewById(R.id.mainLayout)).addView(new AppBrainBanner(activity));
    }

    public static void showInterstitial() {
        AppBrain.getAds().showInterstitial(activity);
    }
}
