/*
 * Records every buffer written to an `AudioTrack` to check talk-back. Speech from the simulated
 * microphone plays between a listening clip and a talking clip, at 1.8 times the sample rate, with
 * leading silence cut. Silence plays nothing, and an action button during listening drops the
 * recording.
 */
package com.dorvaro.talkingbethbutterflyfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dorvaro.utils.AudioRepeatManager;
import com.dorvaro.utils.AudioUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TalkBackTest extends Device {
    /**
     * Holds total bytes written and the sample rate of the last write. JUnit makes a new instance
     * per test, so both start at zero.
     */
    private final int[] played = { 0, 0 };
    private final ShadowAudioTrack.OnAudioDataWrittenListener track = (audioTrack, data, format) -> {
        played[0] += data.length;
        played[1] = audioTrack.getSampleRate();
    };

    @Before
    public void listen() {
        // The listener list is static, so it is removed after each test to keep counts from
        // leaking into later tests.
        ShadowAudioTrack.addAudioDataListener(track);
    }

    @After
    public void stopListening() {
        ShadowAudioTrack.removeAudioDataListener(track);
    }

    private static List<String> clipsAfterIdle() {
        List<String> clips = Device.clips();
        // Keeps only the clips after the first idle clip. If the idle clip has not played yet,
        // `indexOf` gives -1 and the whole list is returned.
        return clips.subList(clips.indexOf("clip 100") + 1, clips.size());
    }

    @Test
    public void speechIsPlayedBackInAHigherVoiceWhileTheTalkingClipPlays() throws Exception {
        Device.startWithVideos();
        Device.microphone(3);
        Device.runUntil(() -> clipsAfterIdle().contains("clip 100"));
        assertEquals(Arrays.asList("clip 67226", "clip 5748", "clip 100"), clipsAfterIdle());
        // Three loud buffers and the quiet ones that end the sound; the silence before is dropped.
        assertEquals((3 + AudioUtils.getBufferTimeMark()) * AudioUtils.getTmpBufferSize(), played[0]);
        // 11025 * 1.8 = 19845.0, so the write rate must be 19845.
        assertEquals((int) (11025 * 1.8), played[1]);
        // Recording must start again after playback.
        Device.runUntil(AudioRepeatManager::isRecording);
    }

    @Test
    public void silencePlaysNothingAndAnActionDropsTheRecording() throws Exception {
        Device.startWithVideos();
        Thread.sleep(500);
        Device.idle(100);
        // Silence alone must not start a listening clip.
        assertEquals(Collections.emptyList(), clipsAfterIdle());
        Device.microphone(1000);
        Device.runUntil(() -> clipsAfterIdle().contains("clip 67226"));
        Device.started().get().findViewById(R.id.button01Button).performClick();
        Device.microphone(0);
        Device.runUntil(() -> clipsAfterIdle().contains("clip 100"));
        Thread.sleep(300);
        Device.idle(100);
        // The listening clip shows once for the whole sound.
        assertEquals(Arrays.asList("clip 67226", "clip 47530 with sound", "clip 100"), clipsAfterIdle());
        assertEquals(0, played[0]);
        // The action played with its own sound, and none of the recorded audio was written.
        assertFalse(AudioRepeatManager.isPlaying());
    }
}
