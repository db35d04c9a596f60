/* Stand-in for Crashlytics and Answers (a crash and analytics reporting service, not served here): logs what would be reported. */
package com.crashlytics.android.answers;

public class ContentViewEvent {
    String contentType;
    String contentId;

    public ContentViewEvent putContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public ContentViewEvent putContentId(String contentId) {
        this.contentId = contentId;
        return this;
    }
}
