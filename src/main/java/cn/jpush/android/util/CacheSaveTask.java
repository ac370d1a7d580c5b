package cn.jpush.android.util;

import android.content.Context;

import org.json.JSONArray;

/** Adds reports to the cache and sends what can be sent, off the caller's thread. */
final class CacheSaveTask implements Runnable {

    private final Context context;
    private final JSONArray reports;

    CacheSaveTask(Context context, JSONArray reports) {
        this.context = context;
        this.reports = reports;
    }

    @Override
    public void run() {
        JsonFileCache.cacheAndReport(context, reports);
    }
}
