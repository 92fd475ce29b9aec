// Stand-in for the AppBrain ad SDK's ad service: it only logs what it is asked to show.
package com.appbrain;

import android.content.Context;
import android.util.Log;

public class AdService {
    public enum BorderSize { MEDIUM }

    public void setPopupBorder(int color, BorderSize size) {
        Log.i("AppBrain", "popup border #" + Integer.toHexString(color) + " " + size);
    }

    public boolean showInterstitial(Context context) {
        Log.i("AppBrain", "interstitial");
        return true;
    }

    public void showOfferWall(Context context) {
        Log.i("AppBrain", "offer wall");
    }
}
