package cn.jpush.android.api;

import android.content.Context;

/** The app stopped: the open page's time is saved. */
final class StopTask implements Runnable {

    private final PageStatistics tracker;
    private final Context context;

    StopTask(PageStatistics tracker, Context context) {
        this.tracker = tracker;
        this.context = context;
    }

    @Override
    public void run() {
        PageStatistics.saveSession(tracker, context);
    }
}
