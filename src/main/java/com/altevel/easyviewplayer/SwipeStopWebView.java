/*
 * A WebView that treats a quick, long, mostly straight one-finger swipe as a stop gesture once a
 * start-up delay has passed. dispatchTouchEvent follows one gesture from down to up and matches
 * decides whether it counts. On a match the page gets a cancel and the stop callback is posted.
 */
package com.altevel.easyviewplayer;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

final class SwipeStopWebView extends WebView {
    SwipeStopWebView(Context context, int touchDelaySeconds, Runnable stop) {
        super(context);
        this.stop = stop;
        // MotionEvent times use this same uptime clock, so with a delay of 5 only a down at least
        // 5000 ms after construction is tracked.
        readyAt = SystemClock.uptimeMillis() + touchDelaySeconds * 1000L;
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            tracking = event.getEventTime() >= readyAt;
            startX = event.getX();
            startY = event.getY();
            startedAt = event.getEventTime();
        } else if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_CANCEL) {
            tracking = false;
        } else if (action == MotionEvent.ACTION_UP) {
            boolean matched = tracking && matches(
                event.getX() - startX,
                event.getY() - startY,
                event.getEventTime() - startedAt,
                getResources().getDisplayMetrics().density
            );
            tracking = false;
            if (matched) {
                // Cancel the gesture for the page before stopping playback.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                // Posting runs the callback after this dispatch returns, not in the middle of the
                // event.
                post(stop);
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Example at density 2: dx 200 and dy 100 over 300 ms match, since 200 ≥ 170 and 200 > 150; dx
     * 200 and dy 150 do not, since 200 is not more than 225.
     */
    static boolean matches(float dx, float dy, long duration, float density) {
        float absX = Math.abs(dx);
        float absY = Math.abs(dy);
        return duration >= 0 && duration <= 1200 &&
            Math.max(absX, absY) >= 85f * density &&
            Math.max(absX, absY) > Math.min(absX, absY) * 1.5f;
    }

    private final Runnable stop;
    private final long readyAt;
    private boolean tracking;
    private float startX;
    private float startY;
    private long startedAt;
}
