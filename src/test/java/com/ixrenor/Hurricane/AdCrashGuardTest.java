package com.ixrenor.Hurricane;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdCrashGuardTest {

    private static Throwable crashIn(String className, String methodName) {
        RuntimeException inner = new RuntimeException("draw");
        inner.setStackTrace(new StackTraceElement[] {
                new StackTraceElement(className, methodName, "Canvas.java", 1)});
        return new IllegalStateException("wrapped", inner);
    }

    /** install() keeps the first handler for the whole process, so every case runs in one test. */
    @Test
    public void swallowsHardwareBitmapCrashesAndPassesOthersOn() {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> passedOn.add(throwable));
        try {
            AdCrashGuard.install();
            Thread.UncaughtExceptionHandler guard = Thread.getDefaultUncaughtExceptionHandler();

            guard.uncaughtException(Thread.currentThread(), crashIn("android.graphics.BaseCanvas", "throwIfHwBitmapInSwMode"));
            assertTrue(AdCrashGuard.wasAdCrashDetected());
            AdCrashGuard.reset();
            assertFalse(AdCrashGuard.wasAdCrashDetected());

            guard.uncaughtException(Thread.currentThread(), crashIn("android.graphics.BaseCanvas", "throwIfCannotDraw"));
            assertTrue(AdCrashGuard.wasAdCrashDetected());
            AdCrashGuard.reset();
            assertTrue(passedOn.isEmpty());

            Throwable other = crashIn("android.graphics.Canvas", "throwIfCannotDraw");
            guard.uncaughtException(Thread.currentThread(), other);
            assertFalse(AdCrashGuard.wasAdCrashDetected());
            assertSame(other, passedOn.get(0));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
