// Stand-in for the host server's API: an event that a listener may cancel.
package com.atlassian.bitbucket.event;

import com.atlassian.bitbucket.i18n.KeyedMessage;

import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class CancelableEvent extends EventObject {
    private final List<KeyedMessage> cancelMessages = new CopyOnWriteArrayList<>();

    protected CancelableEvent(Object source) {
        super(source);
    }

    public void cancel(KeyedMessage message) {
        cancelMessages.add(message);
    }

    /** The messages of the listeners that cancelled this event; empty when none did. */
    public List<KeyedMessage> getCancelMessages() {
        return cancelMessages;
    }
}
