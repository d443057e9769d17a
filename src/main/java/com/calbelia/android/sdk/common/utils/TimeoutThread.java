/*
 * Runs a one-shot timeout on an Android Handler rather than on its own thread: start posts a
 * Runnable delayed by the timeout, and that Runnable calls onTimeout; stop removes the Runnable
 * and calls onKilled.
 */
package com.calbelia.android.sdk.common.utils;

import android.os.Handler;
import android.util.Log;

public class TimeoutThread {

    private final static String TAG = "TimeoutThread";
    Handler timeoutHandler;

    Runnable currentRunnable;
    String userTag;
    int initialTime = 0;
    int interval = 0;
    Action callbacks;

    /**
     * @param timeout  : Time out in millisecond.
     * @param tag      : suffix for the log tag
     * @param callback : notified on timeout and when stopped
     */
    public TimeoutThread(int timeout, String tag, Action callback) {
        this.initialTime = timeout;
        this.callbacks = callback;
        this.userTag = tag;

        // The no-argument Handler binds to the constructing thread's Looper, so the object must be
        // built on a thread that has one, and the callbacks run on that thread.
        timeoutHandler = new Handler();

        currentRunnable = new Runnable() {
            @Override
            public void run() {
                if (callbacks != null)
                    callbacks.onTimeout();
                Log.d(TAG + "_" + userTag, "Time out");
            }
        };
    }

    public void stop() {
        // onKilled runs even if nothing was pending, for example after the timeout has already
        // fired.
        timeoutHandler.removeCallbacks(currentRunnable);
        if (callbacks != null)
            callbacks.onKilled();
        Log.d(TAG + "_" + userTag, "Timer off");
    }

    public void start() {
        // A timeout of zero or less never posts, so onTimeout never fires; calling start twice
        // posts twice, and stop removes both.
        if (initialTime > 0) {
            Log.d(TAG + "_" + userTag, "Timer on: " + String.valueOf(initialTime) + " ms");
            timeoutHandler.postDelayed(currentRunnable, initialTime);
        }
    }

    public interface Action {
        void onTimeout();

        void onKilled();
    }
}
