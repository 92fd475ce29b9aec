package com.dorvaro.utils;

import android.content.Context;
import android.media.AudioRecord;
import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Records what the user says and plays it back through AudioUtils.getAudioTrack(), which runs at
 * 1.8 times the record rate, so the voice comes back higher and faster. The flags are read and set
 * by MainActivity's polling thread, its audio callbacks and its action clips.
 */
public class AudioRepeatManager {
    /** Level from AudioUtils.calculateAmplitude() that silence and room noise stay under. */
    private static final double SOUND_LEVEL = 90.0;

    /**
     * Volatile because several threads read and write these flags without a lock.
     */
    private static volatile boolean recording, playing, speaking, firstSoundListening;
    /** Counts the recordings, so that a thread whose recording was replaced or released drops it. */
    private static volatile int session;
    private static volatile AudioRecord audioRecord;
    private static volatile AudioTrack audioTrack;

    public static void initialize(Context context) {
        recording = false;
        playing = false;
        speaking = false;
        // record() sets firstSoundListening back to true at the start of every recording as well.
        firstSoundListening = true;
    }

    /**
     * Marks recording at once and records in its own thread until a sound has ended; the sound is
     * then played back. setRecording(false) or release() meanwhile drops it.
     */
    public static synchronized void startRecording(final Interfaces.OnRecordAudio onRecordAudio, final Interfaces.OnPlayAudio onPlayAudio) {
        recording = true;
        // Bumping session makes any earlier recording thread see id != session and drop its sound.
        final int id = ++session;
        new Thread() {
            public void run() {
                short[] sound = record(id, onRecordAudio);
                if (sound != null) {
                    play(sound, onPlayAudio);
                }
            }
        }.start();
    }

    /**
     * Returns the sound once getBufferTimeMark() quiet buffers follow it. It returns null when
     * there is no recorder, when the read fails, or when the recording was stopped or replaced.
     */
    private static short[] record(int id, Interfaces.OnRecordAudio onRecordAudio) {
        AudioRecord recorder = AudioUtils.getAudioRecord();
        if (recorder == null) {
            recording = false;
            return null;
        }
        audioRecord = recorder;
        firstSoundListening = true;
        // Half of getTmpBufferSize() in samples, so 4096 gives a 2048-sample buffer.
        short[] buffer = new short[AudioUtils.getTmpBufferSize() / 2];
        short[] sound = new short[0];
        int quietBuffers = 0;
        recorder.startRecording();
        while (recording && id == session && quietBuffers < AudioUtils.getBufferTimeMark()) {
            int read = recorder.read(buffer, 0, buffer.length);
            if (read <= 0) {
                break;
            }
            // copyOf trims the buffer to the samples just read, so stale samples from an earlier
            // read aren't weighed after a short read.
            if (AudioUtils.calculateAmplitude(Arrays.copyOf(buffer, read)) > SOUND_LEVEL) {
                quietBuffers = 0;
                onRecordAudio.isListening();
            } else if (sound.length > 0) {
                // Quiet buffers after the sound began are kept, so the trailing silence up to the
                // mark is played back too.
                quietBuffers++;
            } else {
                // Quiet buffers before the first loud one are neither kept nor counted, so waiting
                // for the user never ends the recording.
                continue;
            }
            sound = Arrays.copyOf(sound, sound.length + read);
            System.arraycopy(buffer, 0, sound, sound.length - read, read);
        }
        // Under the class lock, so release() can't stop this recorder while it is being released.
        // audioRecord is cleared first, so release() then finds nothing to stop.
        synchronized (AudioRepeatManager.class) {
            audioRecord = null;
            recorder.stop();
            recorder.release();
        }
        boolean soundEnded = quietBuffers >= AudioUtils.getBufferTimeMark();
        if (!soundEnded && id == session) {
            // A failed read ends this recording too; the polling thread starts the next one.
            recording = false;
        }
        // recording is checked again, so a setRecording(false) during the last read drops the
        // sound.
        return soundEnded && recording && id == session ? sound : null;
    }

    private static void play(short[] sound, Interfaces.OnPlayAudio onPlayAudio) {
        AudioTrack track = AudioUtils.getAudioTrack();
        if (track == null) {
            recording = false;
            return;
        }
        // playing is never cleared here, so it stays true after the sound ends until a caller uses
        // setPlaying(false).
        speaking = true;
        onPlayAudio.isSpeaking();
        audioTrack = track;
        playing = true;
        recording = false;
        track.play();
        // 16-bit PCM as the track takes it in bytes: little-endian.
        ByteBuffer bytes = ByteBuffer.allocate(sound.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(sound);
        // At least 2 bytes per write, so a buffer size of 0 can't hold the loop at offset 0. For
        // example, 1000 bytes in 400-byte chunks go out as 400, 400 and 200.
        int chunk = Math.max(AudioUtils.getBufferSizeAT(), 2);
        // stopPlaying() or release() nulls audioTrack, which ends the loop and skips
        // onSpeakingCompleted().
        for (int offset = 0; offset < bytes.capacity() && audioTrack == track; offset += chunk) {
            track.write(bytes.array(), offset, Math.min(chunk, bytes.capacity() - offset));
        }
        if (audioTrack == track) {
            onPlayAudio.onSpeakingCompleted();
        }
    }

    /** Stops a playback in progress and frees its track. */
    public static synchronized void stopPlaying() {
        // Cleared before stopping, so the playing thread sees the change and stops writing.
        AudioTrack track = audioTrack;
        audioTrack = null;
        if (track != null) {
            track.stop();
            track.release();
        }
    }

    /** Drops a recording in progress, stops a playback and frees the recorder and the track. */
    public static synchronized void release() {
        // A running recording thread drops its sound after this, even if recording is set to true
        // again.
        session++;
        recording = false;
        // Ends a read in progress; the recording thread then frees the recorder.
        if (audioRecord != null) {
            audioRecord.stop();
        }
        stopPlaying();
    }

    public static boolean isRecording() {
        return recording;
    }

    public static void setRecording(boolean recording) {
        AudioRepeatManager.recording = recording;
    }

    public static boolean isPlaying() {
        return playing;
    }

    public static void setPlaying(boolean playing) {
        AudioRepeatManager.playing = playing;
    }

    public static boolean isSpeaking() {
        return speaking;
    }

    public static void setSpeaking(boolean speaking) {
        AudioRepeatManager.speaking = speaking;
    }

    public static boolean isFirstSoundListening() {
        return firstSoundListening;
    }

    public static void setFirstSoundListening(boolean firstSoundListening) {
        AudioRepeatManager.firstSoundListening = firstSoundListening;
    }
}
