/*
 * Holds a PageStatistics tracker and a context, and when run passes both to
 * PageStatistics.saveSession, the same call PauseTask and StopTask make.
 */
package cn.jpush.android.api;

import android.content.Context;

/** A page ended: its time is saved. */
final class EndPageTask implements Runnable {

    private final PageStatistics tracker;
    private final Context context;

    EndPageTask(PageStatistics tracker, Context context) {
        this.tracker = tracker;
        this.context = context;
    }

    @Override
    public void run() {
        PageStatistics.saveSession(tracker, context);
    }
}
