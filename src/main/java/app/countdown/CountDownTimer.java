/*
 * Drives a countdown with one Runnable posted to the main looper: start() records the start time
 * and posts it, each run recomputes the time left from the clock and reposts itself, and stop()
 * removes it. Listeners are plain fields read on each run, so they can be set before or after
 * start().
 */
package app.countdown;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import callbacks.Callback;

import results.VoidResult;

/**
 * Counts millisInFuture down on the main thread, in steps of the interval. Each step reports the
 * remaining millis; stop() before the end reports the elapsed millis; the end calls the finished
 * listener.
 */
final class CountDownTimer {

    interface OnMillisListener {
        void onMillis(long millis);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long millisInFuture;
    private final long interval;
    private long startTime;
    private boolean running;

    private OnMillisListener tickListener;
    private OnMillisListener progressListener;
    private Callback<VoidResult> finishedListener;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            // Time left comes from the clock rather than a count of ticks, so a late run does not
            // push the end back.
            long remaining = millisInFuture - (SystemClock.uptimeMillis() - startTime);
            if (remaining <= 0) {
                running = false;
                if (finishedListener != null) {
                    finishedListener.call();
                }
                return;
            }
            if (tickListener != null) {
                tickListener.onMillis(remaining);
            }
            // Example: 2500 ms with an interval of 1000 ticks at about 2500, 1500 and 500, then
            // waits only 500 more, so the finish fires near the end instead of a full interval
            // late.
            handler.postDelayed(this, Math.min(interval, remaining));
        }
    };

    CountDownTimer(long millisInFuture, long interval) {
        this.millisInFuture = millisInFuture;
        this.interval = interval;
    }

    void setOnTickListener(OnMillisListener listener) {
        tickListener = listener;
    }

    void setOnProgressListener(OnMillisListener listener) {
        progressListener = listener;
    }

    void setOnFinishedListener(Callback<VoidResult> listener) {
        finishedListener = listener;
    }

    boolean isRunning() {
        return running;
    }

    void start() {
        startTime = SystemClock.uptimeMillis();
        running = true;
        handler.post(step);
    }

    void stop() {
        if (!running) {
            return;
        }
        running = false;
        // running is false once the timer has finished, so a later stop() reports nothing; before
        // the end the elapsed time, for example 1200 of 5000 ms, goes to the progress listener.
        handler.removeCallbacks(step);
        if (progressListener != null) {
            progressListener.onMillis(SystemClock.uptimeMillis() - startTime);
        }
    }
}
