/*
 * Groups callback interfaces that tell callers when work finishes; FFmpegUtils reports conversion
 * results through OnVideoCompressed, passing true on success and false on failure.
 */
package com.dorvaro.utils;

public class Interfaces {
    public interface OnActionCompleted {
        public void onActionCompleted();
    }

    public interface OnTaskCompleted {
        public void onTaskCompleted();
    }

    public interface OnPlayAudio {
        public void isSpeaking();
        public void onSpeakingCompleted();
    }

    public interface OnRecordAudio {
        public void isListening();
    }

    public interface OnVideoCompressed {
        public void onVideoCompressed(boolean bResult);
    }
}
