// Stand-in for the host server's API: hands events to the registered listeners.
package com.atlassian.event.api;

public interface EventPublisher {

    /** Calls each {@link EventListener} method whose parameter type fits the event, on this thread. */
    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}
