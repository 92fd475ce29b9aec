package com.dorvaro.talkingbethbutterflyfree;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import videohost.VideoHost;

/**
 * Does the device's part, as a phone's settings would: external storage mounted, network up,
 * background data on, the HTTP proxy pointed at the stand-in video host, the videos' durations for
 * MediaMetadataRetriever, and a microphone that hears silence at a real microphone's pace.
 */
public class Device {
    private static HttpServer host;
    public static final String FOLDER = Environment.getExternalStorageDirectory() + "/Android/data/com.dorvaro.talkingbethbutterflyfree/files/";

    public static void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setBackgroundDataSetting(true);
        if (host == null) {
            host = VideoHost.start();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(host.getAddress().getPort()));
        for (String name : new String[] { "video_original.mp4", "video_compressed.mp4" }) {
            ShadowMediaMetadataRetriever.addMetadata(FOLDER + name, MediaMetadataRetriever.METADATA_KEY_DURATION, "100000");
        }
        microphone(0);
    }

    /** The microphone hears `loudBuffers` loud buffers, then silence; each read takes 5 ms. */
    public static void microphone(int loudBuffers) {
        final int[] left = { loudBuffers };
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return 0;
                }
                Arrays.fill(data, offset, offset + size, (short) (left[0]-- > 0 ? 8000 : 0));
                return size;
            }
        });
    }

    /** Keeps the device's clock going until done holds; fails after two minutes. */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 120_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }
}
