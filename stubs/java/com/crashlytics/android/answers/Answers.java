/* Stand-in for Crashlytics and Answers (a crash and analytics reporting service, not served here): logs what would be reported. */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logContentView(ContentViewEvent event) {
        // Only logged here; Answers itself sends it.
        Log.i("Answers", "contentView " + event.contentType + " " + event.contentId);
    }
}
