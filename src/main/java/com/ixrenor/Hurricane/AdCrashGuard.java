package com.ixrenor.Hurricane;

import android.os.Looper;
import android.util.Log;

/**
 * Installs a global uncaught-exception handler that swallows crashes thrown
 * when software rendering meets hardware bitmaps.
 *
 * <p>Such a crash is recognised by a stack frame in {@code BaseCanvas} whose method is
 * {@code throwIfHwBitmapInSwMode} or {@code throwIfCannotDraw}.
 *
 * <p>When this crash is detected the {@link #adCrashDetected} flag becomes
 * {@code true}; it can be read through {@link #wasAdCrashDetected()}.
 */
public class AdCrashGuard {

    private static final String TAG = "AdCrashGuard";

    /** Set to {@code true} once a hardware-bitmap crash is caught. */
    private static volatile boolean adCrashDetected = false;

    /**
     * Handler that was the default before install; install() treats a non-null value here as
     * already installed.
     */
    private static Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Installs the handler; later calls are ignored.
     */
    public static void install() {
        if (defaultHandler != null) {
            Log.d(TAG, "AdCrashGuard already installed, skipping.");
            return;
        }

        // Captured before replacing it, so crashes that don't match can still be passed on.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // Matched by stack frame names anywhere in the cause chain, not by exception type.
                if (isHwBitmapCrash(throwable)) {
                    Log.e(TAG, "Caught HW bitmap crash from ad SDK \u2014 suppressing ads for this user.");
                    adCrashDetected = true;
                    // Do NOT re-throw — swallow this crash so the app doesn't die. The crash ended
                    // this thread's message loop, so a looper thread (such as the main thread) loops
                    // again, and a later crash on it comes back here.
                    if (Looper.myLooper() != null) {
                        try {
                            Looper.loop();
                        } catch (Throwable next) {
                            uncaughtException(thread, next);
                        }
                    }
                    return;
                }

                // Forward all other crashes to the previous default handler.
                if (defaultHandler != null) {
                    // Non-matching crashes go to the previous handler; when none was set, nothing
                    // further happens here.
                    defaultHandler.uncaughtException(thread, throwable);
                }
            }
        });

        Log.d(TAG, "AdCrashGuard installed.");
    }

    /**
     * Returns {@code true} if a hardware-bitmap crash has been detected
     * (kept only for the lifetime of the process).
     */
    public static boolean wasAdCrashDetected() {
        return adCrashDetected;
    }

    /** Resets the detection flag. */
    public static void reset() {
        // Clears only the flag; the installed handler stays in place.
        adCrashDetected = false;
    }

    /**
     * Walks the full cause-chain looking for a stack frame that matches the
     * hardware-bitmap software-rendering crash signature.
     */
    private static boolean isHwBitmapCrash(Throwable throwable) {
        Throwable current = throwable;
        while (current != null) {
            StackTraceElement[] stack = current.getStackTrace();
            if (stack != null) {
                for (StackTraceElement frame : stack) {
                    String className = frame.getClassName();
                    String methodName = frame.getMethodName();
                    // Substring matches, so any class whose name contains BaseCanvas counts, as
                    // does any method name containing either marker.
                    if (className != null && methodName != null
                            && className.contains("BaseCanvas")
                            && (methodName.contains("throwIfHwBitmapInSwMode")
                                || methodName.contains("throwIfCannotDraw"))) {
                        return true;
                    }
                }
            }
            current = current.getCause();
        }
        return false;
    }
}
