// Stand-in for the AppBrain ad SDK, which no registry here serves: it only logs what it is asked to show.
package com.appbrain;

import android.content.Context;
import android.util.Log;

public class AppBrain {
    private static final AdService ads = new AdService();

    public static void init(Context context) {
        Log.i("AppBrain", "init " + context.getPackageName());
    }

    public static AdService getAds() {
        return ads;
    }
}
