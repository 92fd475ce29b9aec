package com.dorvaro.talkingbethbutterflyfree;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * The app's start (mvn test -Dtest=Start): launches MainActivity fresh on a device set up as a
 * phone would be, keeps the clock going until the idle clip plays, and prints the app's log and
 * each dialog's text. It is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // Sends Robolectric's log output to standard out.
        ShadowLog.stream = System.out;
        Device.setUp();
        Device.start();
        // A one-element array, because the lambda cannot reassign a captured local. Each dialog is
        // printed once, across all checks.
        final int[] printed = { 0 };
        Device.runUntil(() -> {
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            for (; printed[0] < dialogs.size(); printed[0]++) {
                System.out.println("Dialog: " + Device.message(dialogs.get(printed[0])));
            }
            // Stops once more than one clip has played.
            return Device.clips().size() > 1;
        });
    }
}
