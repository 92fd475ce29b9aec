// Stand-in for the AppBrain ad SDK's banner: a plain placeholder view that logs when it is made.
package com.appbrain;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.widget.TextView;

public class AppBrainBanner extends TextView {
    public AppBrainBanner(Context context) {
        super(context);
        setText("Ad");
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.YELLOW);
        Log.i("AppBrain", "banner");
    }
}
