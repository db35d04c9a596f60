package com.parse;

/** Lets each test start Parse afresh: Robolectric gives every test a new application. */
public class ParseTestReset {
    public static void reset() {
        // Set to null before destroy() runs, so destroy() sees no queue.
        Parse.eventuallyQueue = null;
        Parse.destroy();
    }
}
