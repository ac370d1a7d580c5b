package cn.jpush.android.api;

import android.content.Context;

/** A page began: a session starts or goes on. */
final class BeginPageTask implements Runnable {

    private final PageStatistics tracker;
    private final Context context;

    BeginPageTask(PageStatistics tracker, Context context) {
        this.tracker = tracker;
        this.context = context;
    }

    @Override
    public void run() {
        PageStatistics.checkSession(tracker, context);
    }
}
