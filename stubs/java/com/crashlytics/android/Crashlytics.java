/* Stand-in for Crashlytics and Answers (a crash and analytics reporting service, not served here): logs what would be reported. */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        // Only logged here; Crashlytics itself records this as a non-fatal.
        Log.w("Crashlytics", "logException", throwable);
    }
}
