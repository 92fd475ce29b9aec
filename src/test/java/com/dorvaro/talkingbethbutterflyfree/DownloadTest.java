/*
 * Drives MainActivity's first start end to end on the test device: the download from the local
 * video host, the compression, the stored hash and the analytics hits, plus each way the start can
 * fail before playback. Progress dialogs and alerts are read through Robolectric shadows, and the
 * idle clip in the player's log marks that playback began.
 */
package com.dorvaro.talkingbethbutterflyfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import com.dorvaro.utils.DatabaseManager;
import com.dorvaro.utils.FFmpegUtils;
import com.dorvaro.utils.MD5;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DownloadTest extends Device {
    private final File original = new File(Device.folder() + "video_original.mp4");
    private final File compressed = new File(Device.folder() + "video_compressed.mp4");

    /**
     * Looks dialogs up by message, because the download and conversion dialogs both remain in the
     * shown list after they are dismissed.
     */
    private static ProgressDialog dialog(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (Device.message(dialog).equals(message)) {
                return (ProgressDialog) dialog;
            }
        }
        throw new AssertionError("no dialog " + message);
    }

    private static void assertAlert(String title, String message) {
        // Only the newest alert is checked, so a test with two alerts checks each one right after
        // it appears.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(alert).getTitle().toString());
        assertEquals(message, shadowOf(alert).getMessage().toString());
    }

    @Test
    public void firstStartDownloadsAndCompressesTheVideoThenIdles() throws Exception {
        Device.start();
        // "clip 100" is what ExoPlayerVideoView_ logs when asked to play from 100 ms, the idle
        // clip that startWithVideos() also waits for.
        Device.runUntil(() -> Device.clips().contains("clip 100"));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/host/video_original.mp4")), Files.readAllBytes(original.toPath()));
        // The bar reads 100 only if every byte arrived and the server sent a length.
        assertEquals(100, dialog("Downloading...").getProgress());
        assertTrue(dialog("Converting...").getProgress() > 0);
        byte[] mp4 = Files.readAllBytes(compressed.toPath());
        // Bytes 4 to 7 of an MP4 hold the ftyp box type, so this checks the output's format rather
        // than its content.
        assertEquals("ftyp", new String(mp4, 4, 4));
        // The stored hash must match the file actually written, since Utils.isVideoFileReady
        // compares the two.
        assertEquals(MD5.calculateMD5(compressed), DatabaseManager.getData("compressedVideoMD5", ""));
        assertTrue(Device.logs("Tracker").contains("UA-00000000-0 {category=System, action=VideoDownloaded, label=true}"));
        assertTrue(Device.logs("Tracker").contains("UA-00000000-0 {category=System, action=VideoCompressing, label=true}"));
    }

    @Test
    public void noConnectionOrNoStorageShowsItsAlertAndDownloadsNothing() throws Exception {
        Device.online(false);
        MainActivity activity = Device.start().get();
        // activity is kept for its string resources, which the second start's alert is also
        // checked against.
        assertAlert(activity.getString(R.string.internet_connection_problem_title), activity.getString(R.string.internet_connection_problem_message));
        Device.tearDown();
        Device.online(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Device.start();
        assertAlert(activity.getString(R.string.external_storage_problem_title), activity.getString(R.string.external_storage_problem_message));
        Device.idle(1000);
        assertFalse(original.exists());
    }

    @Test
    public void anUnreachableHostOrAnotherFileSaysTheDownloadFailed() throws Exception {
        // Port 0 picks a free port, and closing it at once leaves a port nobody listens on, so the
        // proxy connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        Device.start();
        Device.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertAlert("Downloading...", "Failed!");
        assertFalse(Device.logs("Tracker").toString().contains("VideoDownloaded"));
        Device.tearDown();

        // A host that answers with a file that isn't the video.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            // A 200 with a 5-byte body passes FileDownloader's status check, so this case gets
            // past the download step itself.
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("other".getBytes());
            exchange.close();
        });
        other.start();
        System.setProperty("http.proxyPort", String.valueOf(other.getAddress().getPort()));
        // Clears the first case's alert so that the wait below sees only the new one.
        ShadowAlertDialog.reset();
        Device.start();
        Device.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        other.stop(0);
        assertAlert("Downloading...", "Failed!");
        Device.idle(1000);
        assertFalse(compressed.exists());
    }

    @Test
    public void aFailedConversionSaysFailedAndStoresNothing() throws Exception {
        Device.placeVideos();
        // An empty stored hash makes the placed videos count as not ready, so the start converts
        // them again.
        DatabaseManager.setData("compressedVideoMD5", "");
        // The device's retriever can't tell the original's duration.
        ShadowMediaMetadataRetriever.reset();
        Device.start();
        Device.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertAlert("Converting...", "Failed!");
        // "none" as the default tells an empty stored value apart from a missing key.
        assertEquals("", DatabaseManager.getData("compressedVideoMD5", "none"));
        assertTrue(Device.clips().isEmpty());

        // ffmpeg rejects a file that isn't a video.
        File notVideo = new File(Device.folder() + "notes.txt");
        Files.write(notVideo.toPath(), "not a video".getBytes());
        ShadowMediaMetadataRetriever.addMetadata(notVideo.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "100000");
        Boolean[] result = { null };
        FFmpegUtils.runCommand(notVideo.getPath(), compressed.getPath(), null, null, isCompressed -> result[0] = isCompressed);
        // result starts null so that the wait can tell "no answer yet" from false.
        Device.runUntil(() -> result[0] != null);
        assertFalse(result[0]);
    }

    @Test
    public void aConversionThatEndsInTheBackgroundStartsPlayingOnResume() throws Exception {
        Device.placeVideos();
        DatabaseManager.setData("compressedVideoMD5", "");
        // Pausing right after the start puts the activity in the background while the conversion
        // keeps running.
        Device.start().pause();
        Device.runUntil(() -> !DatabaseManager.getData("compressedVideoMD5", "").isEmpty());
        Device.idle(5000);
        assertTrue(Device.clips().isEmpty());
        Device.started().resume();
        Device.runUntil(() -> Device.clips().contains("clip 100"));
    }
}
