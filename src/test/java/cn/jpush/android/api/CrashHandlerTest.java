package cn.jpush.android.api;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void initCatchesTheUncaughtExceptions() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
            assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
            assertTrue(CrashHandler.getInstance().initialized);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
