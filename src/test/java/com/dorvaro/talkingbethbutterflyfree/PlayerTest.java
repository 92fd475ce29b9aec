/*
 * Checks how the player sequences clips on the simulated device that the superclass `Device` sets
 * up. `Device.clips()` is read as the ordered log of played clips, and each test drives the clock
 * with `Device.idle` or `Device.runUntil` before reading it. With both videos in place, start goes
 * to loading and then to an idle clip that repeats. Buttons and screen regions each play their own
 * clip with sound and then return to idle, and a newer clip takes over the older one's completion.
 * Pause halts playback and recording until resume starts the idle loop again.
 */
package com.dorvaro.talkingbethbutterflyfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.dorvaro.utils.AudioRepeatManager;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

public class PlayerTest extends Device {
    /**
     * Gives "" before anything has played, so the equality checks fail cleanly instead of throwing
     * on an empty list.
     */
    private static String lastClip() {
        List<String> clips = Device.clips();
        return clips.isEmpty() ? "" : clips.get(clips.size() - 1);
    }

    @Test
    public void bothVideosVerifiedGoStraightToLoadingAndTheRepeatingIdleClip() throws Exception {
        Device.placeVideos();
        Device.start();
        assertEquals("Loading...", Device.message(ShadowDialog.getLatestDialog()));
        // Together with the 100 ms below, this places the first idle clip between 2900 and 3000 ms
        // after start.
        Device.idle(2900);
        assertTrue(Device.clips().isEmpty());
        Device.idle(100);
        assertEquals(Arrays.asList("clip 100"), Device.clips());
        // By 4000 ms after the first idle clip, the idle clip has played a second time.
        Device.idle(4000);
        assertEquals(Arrays.asList("clip 100", "clip 100"), Device.clips());
        // The videos were placed and verified, so no shown dialog may be a download or conversion
        // step.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(Device.message(dialog).matches("Downloading...|Converting..."));
        }
    }

    @Test
    public void actionButtonsPlayTheirClipWithSoundWithoutRecordingThenIdle() throws Exception {
        MainActivity activity = Device.startWithVideos().get();
        // Each pair holds a view id and the clip number that view must play; the buy-app button
        // counts as an action too.
        int[][] buttons = { { R.id.button01Button, 47530 }, { R.id.button02Button, 41530 }, { R.id.button03Button, 51242 }, { R.id.buyAppButton, 57226 } };
        for (int[] button : buttons) {
            activity.findViewById(button[0]).performClick();
            assertEquals("clip " + button[1] + " with sound", lastClip());
            assertTrue(ExoPlayerVideoView_.isSeekingToAction());
            // `Thread.sleep` waits in real time, not on the clock that `Device.idle` moves, before
            // recording is checked.
            Thread.sleep(300);
            assertFalse(AudioRepeatManager.isRecording());
            // Every round must end back on the idle clip, so the next button starts from the same
            // state.
            Device.runUntil(() -> lastClip().equals("clip 100"));
            assertFalse(ExoPlayerVideoView_.isSeekingToAction());
        }
    }

    @Test
    public void aNewerClipReplacesThePendingCompletion() throws Exception {
        MainActivity activity = Device.startWithVideos().get();
        activity.findViewById(R.id.button01Button).performClick();
        activity.findViewById(R.id.button03Button).performClick();
        // Both clicks come at once, and by 2984 ms the idle clip has followed the second one.
        Device.idle(2984);
        assertEquals("clip 100", lastClip());
        Device.idle(1000);
        List<String> clips = Device.clips();
        // In the extra second, no further idle clip appears from the first click's completion:
        // only one completion stays pending.
        assertEquals(Arrays.asList("clip 47530 with sound", "clip 51242 with sound", "clip 100"), clips.subList(clips.size() - 3, clips.size()));
    }

    private static void touch(MainActivity activity, int... points) {
        // Four values give down at (p0,p1) and up at (p2,p3); six give down, move and up. For
        // example, (160,150,162,152) is a tap that slips 2 pixels.
        int[] actions = points.length == 4 ? new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP } : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
        for (int i = 0; i < actions.length; i++) {
            // Arguments are down time 0, event time 0, the action, x, y and meta state 0.
            activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], points[2 * i], points[2 * i + 1], 0));
        }
    }

    @Test
    public void touchesPlayTheClipOfTheirRegionOnly() throws Exception {
        MainActivity activity = Device.startWithVideos().get();
        // The display is 320 x 470: the reference regions scale by 320/360 and 470/576.
        touch(activity, 100, 220, 140, 260, 140, 260);
        assertEquals("clip 60730 with sound", lastClip());
        touch(activity, 160, 150, 162, 152);
        assertEquals("clip 44730 with sound", lastClip());
        touch(activity, 160, 300, 160, 300);
        assertEquals("clip 63530 with sound", lastClip());
        int played = Device.clips().size();
        // None of these three touches may add a clip. The first lands outside every region; the
        // other two move 140 and 150 pixels between down and up, while the 2-pixel move above
        // still played.
        touch(activity, 5, 10, 5, 10);
        touch(activity, 60, 300, 200, 300, 200, 300);
        touch(activity, 100, 100, 100, 250, 100, 250);
        assertEquals(played, Device.clips().size());
    }

    @Test
    public void pauseStopsEverythingAndResumeStartsTheLoopAgain() throws Exception {
        ActivityController<MainActivity> controller = Device.startWithVideos();
        controller.get().findViewById(R.id.button01Button).performClick();
        controller.pause();
        int played = Device.clips().size();
        // Pausing right after a click must already clear the seeking-to-action state.
        assertFalse(ExoPlayerVideoView_.isSeekingToAction());
        Thread.sleep(300);
        Device.idle(10000);
        assertEquals(played, Device.clips().size());
        assertFalse(AudioRepeatManager.isRecording());
        controller.resume();
        // Resume starts the loop again, so a new idle clip must be logged after the paused count.
        Device.runUntil(() -> Device.clips().size() > played && lastClip().equals("clip 100"));
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }
}
