package cn.jpush.android.api;

import android.content.Context;

/** An activity resumed: a session starts or goes on. */
final class ResumeTask implements Runnable {

    private final PageStatistics tracker;
    private final Context context;

    ResumeTask(PageStatistics tracker, Context context) {
        this.tracker = tracker;
        this.context = context;
    }

    @Override
    public void run() {
        PageStatistics.checkSession(tracker, context);
    }
}
