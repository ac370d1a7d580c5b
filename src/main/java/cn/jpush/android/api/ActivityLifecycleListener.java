package cn.jpush.android.api;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import cn.jpush.android.download.InAppDownloadServiceHelper;

/**
 * Follows the app's activities: counts how often each was created, keeps the last created, resumed
 * and paused one and, when page statistics are on (LifecycleHelper.sEnabled), times each as a page.
 * A resumed activity brings the app to the foreground, where the in-app downloads check their installs.
 */
final class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        String name = activity.getClass().getName();
        LifecycleHelper.createdActivity = name;
        Integer count = LifecycleHelper.counters.get(name);
        LifecycleHelper.counters.put(name, count == null ? 1 : count + 1);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        LifecycleHelper.resumedActivity = activity.getClass().getName();
        if (LifecycleHelper.firstLaunch) {
            LifecycleHelper.resetFirstLaunch(false);
        }
        InAppDownloadServiceHelper.getInstance(activity.getApplicationContext()).onChangeToForeground(activity.getApplicationContext());
        if (LifecycleHelper.sEnabled) {
            PageStatistics.getInstance().beginPage(activity, activity.getClass().getName());
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        LifecycleHelper.pausedActivity = activity.getClass().getName();
        if (LifecycleHelper.sEnabled) {
            PageStatistics.getInstance().endPage(activity, activity.getClass().getName());
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
