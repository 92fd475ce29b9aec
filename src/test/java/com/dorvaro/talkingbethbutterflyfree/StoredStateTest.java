/*
 * Checks what the app keeps between starts. `DatabaseManager` values survive a re-initialize, the
 * last write wins, and unset keys give the caller's default. A video counts as ready only when its
 * MD5 equals the given one. Installing three other listed apps stores a lasting purchase that
 * hides the ad layouts. A download attempt clears the stored compressed-video hash.
 */
package com.dorvaro.talkingbethbutterflyfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.view.View;

import com.dorvaro.utils.DatabaseManager;
import com.dorvaro.utils.MD5;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

public class StoredStateTest extends Device {
    @Test
    public void storedValuesLastAcrossStartsAndUnsetKeysGiveTheDefault() {
        DatabaseManager.initialize(RuntimeEnvironment.getApplication());
        // Each key is still unset, so each call returns exactly the default it was passed.
        assertTrue(DatabaseManager.getData("purchased", true));
        assertEquals("none", DatabaseManager.getData("compressedVideoMD5", "none"));
        DatabaseManager.setData("purchased", true);
        DatabaseManager.setData("compressedVideoMD5", "first");
        DatabaseManager.setData("compressedVideoMD5", "it's second");
        DatabaseManager.initialize(RuntimeEnvironment.getApplication());
        // Defaults are flipped to false and "", so these checks can only pass on stored values:
        // the later write, apostrophe included, wins.
        assertTrue(DatabaseManager.getData("purchased", false));
        assertEquals("it's second", DatabaseManager.getData("compressedVideoMD5", ""));
    }

    @Test
    public void aVideoIsReadyOnlyWhenItsMd5MatchesTheGivenOne() throws Exception {
        File file = File.createTempFile("video", ".mp4");
        Files.write(file.toPath(), "abc".getBytes());
        // This is the standard MD5 test value for "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.calculateMD5(file));
        assertTrue(Utils.isVideoFileReady("900150983cd24fb0d6963f7d28e17f72", file.getPath()));
        // The checks that follow all give false: one changed hex digit, an empty hash, a null
        // hash, and below, a deleted file.
        assertFalse(Utils.isVideoFileReady("900150983cd24fb0d6963f7d28e17f73", file.getPath()));
        assertFalse(Utils.isVideoFileReady("", file.getPath()));
        assertFalse(Utils.isVideoFileReady(null, file.getPath()));
        file.delete();
        // For a missing file the hash is null, not an exception.
        assertNull(MD5.calculateMD5(file));
        assertFalse(Utils.isVideoFileReady("900150983cd24fb0d6963f7d28e17f72", file.getPath()));
    }

    private static void install(String... packages) {
        // Registers a bare `PackageInfo` holding only the name, which is enough for the app to see
        // the package as installed.
        for (String name : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    private static void assertAdLayouts(int visibility, MainActivity activity) {
        // Ads are shown or hidden through these three layouts together.
        for (int id : new int[] { R.id.freeAppsLayout, R.id.mainLayout, R.id.noAdsLayout }) {
            assertEquals(visibility, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void threeOtherListedAppsUpgradeForGoodButTwoDoNot() throws Exception {
        // This app is on the list too, and doesn't count.
        install("com.dorvaro.talkingallanalligatorfree", "com.dorvaro.talkingwendywormfree");
        ActivityController<MainActivity> controller = Device.startWithVideos();
        assertFalse(DatabaseManager.getData("purchased", false));
        assertAdLayouts(View.VISIBLE, controller.get());
        assertTrue(Device.logs("AppBrain").contains("init com.dorvaro.talkingbethbutterflyfree"));

        // The third app counts only at the next check; the pause and resume below trigger it.
        install("com.dorvaro.talkingdroidfree");
        controller.pause().resume();
        assertTrue(DatabaseManager.getData("purchased", false));
        assertAdLayouts(View.GONE, controller.get());
        assertTrue(Device.logs("Tracker").contains("UA-00000000-0 {category=IncentivizedUpgrade, action=OfferCompletion, label=true}"));
        controller.pause().stop().destroy();

        int adsShown = Device.logs("AppBrain").size();
        // A fresh activity reads the stored purchase: it keeps the layouts hidden and back adds no
        // ad log line.
        MainActivity activity = Device.start().get();
        assertAdLayouts(View.GONE, activity);
        activity.onBackPressed();
        assertEquals(adsShown, Device.logs("AppBrain").size());
    }

    @Test
    public void aNewDownloadClearsTheStoredCompressedHash() throws Exception {
        Device.placeVideos();
        // With the original video gone and the device offline, the start still sets the hash to ""
        // instead of leaving it unset.
        new File(Device.folder() + "video_original.mp4").delete();
        Device.online(false);
        Device.start();
        assertEquals("", DatabaseManager.getData("compressedVideoMD5", "none"));
    }
}
