package com.dorvaro.talkingbethbutterflyfree;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;

import com.dorvaro.utils.Interfaces;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;

import java.io.File;

/**
 * Plays clips of the character video in activity_main's videoView. ExoPlayer must be called on the
 * thread that made it, so calls from the polling thread and the audio callbacks are handed to the
 * main thread.
 */
public class ExoPlayerVideoView_ {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static ExoPlayer player;
    /**
     * Written only on the main thread, but read through isSeekingToAction() from other threads.
     */
    private static volatile boolean seekingToAction = false;
    private static Runnable completion;

    /**
     * On the main thread release() runs at once, so the earlier player and its pending completion
     * are freed before the new one is built.
     */
    public static void initialize(Activity activity, String path) {
        release();
        player = new ExoPlayer.Builder(activity).build();
        player.setVideoSurfaceView((SurfaceView) activity.findViewById(R.id.videoView));
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(new File(path))));
        player.prepare();
    }

    public static void pause() {
        onMainThread(new Runnable() {
            public void run() {
                if (player != null) {
                    player.pause();
                }
            }
        });
    }

    /**
     * Plays length ms from start, then calls listener on the main thread. A newer call replaces the
     * pending completion. Only action clips play the video's own sound, so the microphone hears the
     * user and not the idle, listening or talking clips.
     */
    public static void seekTo(final long start, final int length, final boolean isAction, final Interfaces.OnActionCompleted listener) {
        onMainThread(new Runnable() {
            public void run() {
                if (player == null) {
                    return;
                }
                // Removing the older completion means a replaced clip's listener never fires.
                if (completion != null) {
                    handler.removeCallbacks(completion);
                }
                // The tests read this log to tell which clips played, so the "clip <start>" form
                // matters.
                Log.i("ExoPlayerVideoView_", "clip " + start + (isAction ? " with sound" : ""));
                seekingToAction = isAction;
                player.setVolume(isAction ? 1f : 0f);
                player.seekTo(start);
                player.play();
                completion = new Runnable() {
                    public void run() {
                        // Cleared before the listener runs, so a seekTo() made from inside the
                        // listener keeps its own new completion.
                        completion = null;
                        seekingToAction = false;
                        listener.onActionCompleted();
                    }
                };
                // The delay counts from now, not from when the seek finishes.
                handler.postDelayed(completion, length);
            }
        });
    }

    public static boolean isSeekingToAction() {
        return seekingToAction;
    }

    /** Frees the player; pending completions and handed-on calls are dropped. */
    public static void release() {
        onMainThread(new Runnable() {
            public void run() {
                // A null token removes every callback and message on this handler, including
                // posted seekTo() and pause() calls that haven't run yet.
                handler.removeCallbacksAndMessages(null);
                completion = null;
                seekingToAction = false;
                if (player != null) {
                    player.release();
                    player = null;
                }
            }
        });
    }

    /**
     * On the main thread it runs at once; otherwise it is posted, and posted calls run in the
     * order they were posted.
     */
    private static void onMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
