package cn.jpush.android.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * One background thread for the scenarios work: tasks run in the order they are given, and a task
 * can be run later under an id, which a later schedule with the same id replaces and cancel drops.
 */
public class TaskExecutor {

    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "push-scenarios");
        thread.setDaemon(true);
        return thread;
    });

    private static final Map<Integer, ScheduledFuture<?>> DELAYED = new ConcurrentHashMap<>();

    public static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }

    public static void schedule(int id, long delayMillis, Runnable task) {
        ScheduledFuture<?> old = DELAYED.put(id, EXECUTOR.schedule(task, delayMillis, TimeUnit.MILLISECONDS));
        if (null != old) {
            old.cancel(false);
        }
    }

    public static void cancel(int id) {
        ScheduledFuture<?> future = DELAYED.remove(id);
        if (null != future) {
            future.cancel(false);
        }
    }
}
