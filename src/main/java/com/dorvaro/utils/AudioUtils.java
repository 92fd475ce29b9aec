/*
 * Sets up mono 16-bit PCM microphone capture and playback, and turns a block of samples into a
 * decibel-style level. getAudioRecord tries sample rates until one initializes and stores the
 * chosen rate and buffer sizes in static fields. getAudioTrack then derives its playback rate from
 * that stored rate, so getAudioRecord should be called first; otherwise the 11025 default is used.
 * The getters expose the buffer sizes and time mark that those calls leave behind.
 */
package com.dorvaro.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

public class AudioUtils {
    private static int bufferSizeAT = 0;
    private static int tmpBufferSize = 0;
    private static int bufferTimeMark = 0;
    private static int audioRecordSampleRate = 11025;

    /**
     * Takes the root mean square of the samples, converts it to decibels against 0.000002 and
     * subtracts 80. Example: every sample 2 gives RMS 2, 2/0.000002 = 1e6, log10 = 6, times 20 =
     * 120, minus 80 = 40. All-zero input gives negative infinity, and an empty array gives NaN.
     */
    public static Double calculateAmplitude(short[] buffer) {
        Double rmsValue= 0.0;
        Double rmsDouble = 0.0;
        for (int i = 0; i < buffer.length; i++) {
            rmsValue += buffer[i] * buffer[i];
        }
        rmsDouble = rmsValue;
        rmsDouble = rmsDouble / buffer.length;
        rmsDouble = Math.sqrt(rmsDouble);
        rmsDouble = 20.0 * Math.log10(rmsDouble / 0.000002);
        rmsDouble -= 80;
        return rmsDouble;
    }

    public static int getBufferSizeAT() {
        return bufferSizeAT;
    }

    public static void setBufferSizeAT(int bufferSizeAT) {
        AudioUtils.bufferSizeAT = bufferSizeAT;
    }

    public static int getTmpBufferSize() {
        return tmpBufferSize;
    }

    public static void setTmpBufferSize(int tmpBufferSize) {
        AudioUtils.tmpBufferSize = tmpBufferSize;
    }

    public static int getBufferTimeMark() {
        return bufferTimeMark;
    }

    public static void setBufferTimeMark(int bufferTimeMark) {
        AudioUtils.bufferTimeMark = bufferTimeMark;
    }


    public static AudioTrack getAudioTrack() {
        AudioTrack audioTrack = null;
        try {
            int audioTrackSampleRate;
            // Playback runs at 1.8 times the recording rate, capped at 44100: 11025 gives 19845,
            // 22050 gives 39690, and 44100 gives 44100.
            if ((audioRecordSampleRate * 1.8) < 44100.0) {
                audioTrackSampleRate = (int) (audioRecordSampleRate * 1.8);
            }
            else {
                audioTrackSampleRate = 44100;
            }
            bufferSizeAT = AudioTrack.getMinBufferSize(audioTrackSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, audioTrackSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSizeAT, AudioTrack.MODE_STREAM);

        }
        catch (IllegalArgumentException e){

        }
        return audioTrack;
    }

    public static AudioRecord getAudioRecord() {
        final int[] sampleRates = new int[] { 11025, 16000, 22050, 44100 };
        for (int i = 0; i < sampleRates.length; i++){

            try {
                tmpBufferSize = AudioRecord.getMinBufferSize(sampleRates[i], AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                // Sizes below 4096 bytes are raised to 4096, including negative error codes from
                // getMinBufferSize.
                if (tmpBufferSize < 4096)
                    tmpBufferSize = 4096;
                AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRates[i], AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, tmpBufferSize);
                if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                    // Maps buffer size to a time mark: 4096 gives 5, 8192 gives 4 and 12000 gives
                    // 2. Sizes of exactly 6000 or 10000, or of 18000 and above, fall to the final
                    // 5.
                    if (tmpBufferSize > 3000 && tmpBufferSize < 6000)
                        bufferTimeMark = 5;
                    else if (tmpBufferSize > 6000 && tmpBufferSize < 10000)
                        bufferTimeMark = 4;
                    else if (tmpBufferSize > 10000 && tmpBufferSize < 18000)
                        bufferTimeMark = 2;
                    else if (tmpBufferSize < 3000)
                        bufferTimeMark = 15;
                    else
                        bufferTimeMark = 5;

                    audioRecordSampleRate = sampleRates[i];
                    return recorder;
                }
                // A recorder that did not initialize is released before the next rate is tried;
                // null is returned when no rate works.
                recorder.release();
            }
            catch (IllegalArgumentException e) {

            }
        }

        return null;
    }
}
