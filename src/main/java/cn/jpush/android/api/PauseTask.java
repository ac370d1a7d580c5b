/*
 * Keeps a PageStatistics tracker and a context; running it calls PageStatistics.saveSession with
 * both, the same call EndPageTask and StopTask make.
 */
package cn.jpush.android.api;

import android.content.Context;

/** An activity paused: its time is saved. */
final class PauseTask implements Runnable {

    private final PageStatistics tracker;
    private final Context context;

    PauseTask(PageStatistics tracker, Context context) {
        this.tracker = tracker;
        this.context = context;
    }

    @Override
    public void run() {
        PageStatistics.saveSession(tracker, context);
    }
}
