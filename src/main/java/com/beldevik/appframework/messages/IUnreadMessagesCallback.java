package com.beldevik.appframework.messages;

/**
 * Receives the number of messages not yet read on this device.
 */
public interface IUnreadMessagesCallback {
    /**
     * Called only when the messages loaded; the count is zero or more.
     */
    void unreadMessages(int count);
}
