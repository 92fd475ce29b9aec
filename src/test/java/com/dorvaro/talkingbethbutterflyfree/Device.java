package com.dorvaro.talkingbethbutterflyfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.TextView;

import com.dorvaro.utils.DatabaseManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import videohost.VideoHost;

/**
 * Does the device's part, as a phone's settings would: external storage mounted, network up,
 * background data on, the HTTP proxy pointed at the stand-in video host, the videos' durations for
 * MediaMetadataRetriever, and a microphone that hears silence at a real microphone's pace. The
 * tests extend it to have the device set up before each test and paused after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Device {
    /**
     * Started once and kept for the whole run; each setUp points the proxy at it again.
     */
    private static HttpServer host;
    private static ActivityController<MainActivity> started;

    public static String folder() {
        return Environment.getExternalStorageDirectory() + "/Android/data/com.dorvaro.talkingbethbutterflyfree/files/";
    }

    @Before
    public void setUpDevice() throws IOException {
        setUp();
    }

    @After
    public void tearDownDevice() {
        tearDown();
    }

    public static void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        online(true);
        if (host == null) {
            host = VideoHost.start();
        }
        // HttpURLConnection honours these properties, so every plain-http request goes to the
        // local host whatever URL the app builds.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(host.getAddress().getPort()));
        for (String name : new String[] { "video_original.mp4", "video_compressed.mp4" }) {
            // The duration is in ms as a string, so 100000 is 100 s, keyed by the exact path the
            // app uses.
            ShadowMediaMetadataRetriever.addMetadata(folder() + name, MediaMetadataRetriever.METADATA_KEY_DURATION, "100000");
        }
        // Silence from the start, so nothing is recorded unless a test calls microphone(n).
        microphone(0);
    }

    /** Connects or disconnects the network and turns background data on or off with it. */
    public static void online(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what Utils.isInternetConnectionActive() reads as offline.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        shadowOf(cm).setBackgroundDataSetting(connected);
    }

    /** The microphone hears `loudBuffers` loud buffers, then silence; each read takes 5 ms. */
    public static void microphone(int loudBuffers) {
        // An array, so the anonymous source can count down the loud buffers left.
        final int[] left = { loudBuffers };
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                try {
                    // An interrupted read returns 0 samples, which record() treats as a failed
                    // read and ends on.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return 0;
                }
                // Each read is all one level: 8000 while loud buffers remain, then 0.
                Arrays.fill(data, offset, offset + size, (short) (left[0]-- > 0 ? 8000 : 0));
                return size;
            }
        });
    }

    /** Launches MainActivity fresh, as Android would. */
    public static ActivityController<MainActivity> start() {
        // setup() takes the activity through create, start and resume.
        started = Robolectric.buildActivity(MainActivity.class).setup();
        return started;
    }

    public static ActivityController<MainActivity> started() {
        return started;
    }

    /** Puts both videos in place, as a finished first start leaves them. */
    public static void placeVideos() throws IOException {
        new File(folder()).mkdirs();
        for (String name : new String[] { "video_original.mp4", "video_compressed.mp4" }) {
            Files.copy(Paths.get("stubs/host/video_original.mp4"), Paths.get(folder() + name), StandardCopyOption.REPLACE_EXISTING);
        }
        // Opened here because the app hasn't started yet when a test places the videos.
        DatabaseManager.initialize(RuntimeEnvironment.getApplication());
        // The hash the app checks the compressed video against.
        DatabaseManager.setData("compressedVideoMD5", "19a24eb30300e4a310f99717ff3d87f1");
    }

    /** Starts with both videos in place until the idle clip plays. */
    public static ActivityController<MainActivity> startWithVideos() throws Exception {
        placeVideos();
        start();
        runUntil(() -> clips().contains("clip 100"));
        return started;
    }

    /** Pauses what a test started, which releases its player and ends its polling thread. */
    public static void tearDown() {
        if (started != null) {
            started.pause();
        }
        // Cleared, so started() gives null until the next start().
        started = null;
    }

    /** The clips the player was asked to play, in order. */
    public static List<String> clips() {
        return logs("ExoPlayerVideoView_");
    }

    /** What was logged under tag: the stand-ins log each ad shown and each analytics hit. */
    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The message a dialog shows. */
    public static String message(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        // A dialog with no message view reads as empty, so a lookup by message just passes over
        // it.
        return message == null ? "" : message.getText().toString();
    }

    /** Keeps the device's clock going until done holds; fails after two minutes. */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        // The limit is wall-clock time, since work runs on real threads while the device clock
        // moves only through idle().
        long end = System.currentTimeMillis() + 120_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each pass gives 100 ms of device time, then 5 ms of real time for the background
            // threads.
            idle(100);
            Thread.sleep(5);
        }
    }

    /** Moves the device's clock on by ms, running what the main thread has due. */
    public static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }
}
