/*
 * Robolectric tests of CrashHandler. One checks that init installs the singleton as the default
 * uncaught-exception handler and sets its initialized flag. The other checks that a tryLock and
 * releaseLock pair leaves the private lock unheld.
 */
package cn.jpush.android.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void initCatchesTheUncaughtExceptions() {
        // The previous default handler is saved and restored in finally, so later tests in the
        // same JVM keep their own handler.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
            assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
            assertTrue(CrashHandler.getInstance().initialized);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void aFailedReportLockLeavesTheLockFree() throws Exception {
        CrashHandler handler = CrashHandler.getInstance();
        if (handler.tryLock(RuntimeEnvironment.getApplication())) {
            handler.releaseLock();
        }
        // The lock field is private, so reflection reads it to call isLocked directly.
        Field lock = CrashHandler.class.getDeclaredField("lock");
        lock.setAccessible(true);
        assertFalse(((ReentrantLock) lock.get(handler)).isLocked());
    }
}
