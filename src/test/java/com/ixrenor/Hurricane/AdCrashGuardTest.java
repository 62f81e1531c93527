/*
 * Checks the process-wide crash handler from AdCrashGuard by crashing real threads with exceptions
 * whose cause carries a chosen top stack frame. crashIn builds such an exception, and
 * crashOnThread lets it end a new thread so that the default handler receives it. The test then
 * reads wasAdCrashDetected and the list that the earlier default handler fills. Frames in
 * android.graphics.BaseCanvas named throwIfHwBitmapInSwMode or throwIfCannotDraw are expected to
 * be kept back as ad crashes, while other crashes are passed on; reset clears the flag between
 * cases.
 */
package com.ixrenor.Hurricane;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdCrashGuardTest {

    /**
     * The frame sits on the cause, not on the thrown IllegalStateException, so detection has to
     * look past the wrapper. For example, crashIn("android.graphics.BaseCanvas",
     * "throwIfCannotDraw") throws a wrapper whose cause has BaseCanvas.throwIfCannotDraw as its
     * only frame.
     */
    private static RuntimeException crashIn(String className, String methodName) {
        RuntimeException inner = new RuntimeException("draw");
        inner.setStackTrace(new StackTraceElement[] {
                new StackTraceElement(className, methodName, "Canvas.java", 1)});
        return new IllegalStateException("wrapped", inner);
    }

    /** The crash ends a thread of its own, so the JVM hands it to the default handler. */
    private static void crashOnThread(RuntimeException crash) throws InterruptedException {
        Thread thread = new Thread(() -> { throw crash; });
        thread.start();
        thread.join();
    }

    /** install() keeps the first handler for the whole process, so every case runs in one test. */
    @Test
    public void swallowsHardwareBitmapCrashesAndPassesOthersOn() throws InterruptedException {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        // Set before install() so that this recording handler is the one the guard passes other
        // crashes on to; the finally block puts the earlier one back.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> passedOn.add(throwable));
        try {
            AdCrashGuard.install();

            crashOnThread(crashIn("android.graphics.BaseCanvas", "throwIfHwBitmapInSwMode"));
            assertTrue(AdCrashGuard.wasAdCrashDetected());
            AdCrashGuard.reset();
            assertFalse(AdCrashGuard.wasAdCrashDetected());

            crashOnThread(crashIn("android.graphics.BaseCanvas", "throwIfCannotDraw"));
            assertTrue(AdCrashGuard.wasAdCrashDetected());
            AdCrashGuard.reset();
            assertTrue(passedOn.isEmpty());

            // The method name is the same, but the class is Canvas rather than BaseCanvas, so this
            // crash must become the first entry of passedOn.
            RuntimeException other = crashIn("android.graphics.Canvas", "throwIfCannotDraw");
            crashOnThread(other);
            assertFalse(AdCrashGuard.wasAdCrashDetected());
            assertSame(other, passedOn.get(0));

            // A looper thread whose loop the crash ended goes on with its next message, and a
            // later crash of another kind still reaches the previous handler.
            HandlerThread drawing = new HandlerThread("drawing");
            drawing.start();
            Handler handler = new Handler(drawing.getLooper());
            CountDownLatch next = new CountDownLatch(1);
            RuntimeException later = new ArithmeticException("/ by zero");
            handler.post(() -> {
                handler.post(next::countDown);
                handler.post(() -> { throw later; });
                throw crashIn("android.graphics.BaseCanvas", "throwIfHwBitmapInSwMode");
            });
            assertTrue(next.await(5, TimeUnit.SECONDS));
            // Gives the drawing thread up to 5 s, so the ArithmeticException has reached the
            // previous handler before passedOn is read. The flag is true from the BaseCanvas
            // crash, since nothing reset it afterwards.
            drawing.join(5000);
            assertTrue(AdCrashGuard.wasAdCrashDetected());
            assertSame(later, passedOn.get(1));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
