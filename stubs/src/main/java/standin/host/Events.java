// The stand-in host's in-process implementation: one node's event publisher.
package standin.host;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A listener that throws is logged; the other listeners still get the event.
 */
class Events implements EventPublisher {
    private static final Logger log = LoggerFactory.getLogger(Events.class);

    private final CopyOnWriteArrayList<Object> listeners = new CopyOnWriteArrayList<>();

    /**
     * No listener gets a null event here, because isInstance(null) is false, while the library's
     * publisher rejects a null event.
     */
    public void publish(Object event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        log.warn("Event listener " + method + " failed",
                                e instanceof InvocationTargetException ? e.getCause() : e);
                    }
                }
            }
        }
    }

    public void register(Object listener) {
        listeners.addIfAbsent(listener);
    }

    public void unregister(Object listener) {
        listeners.remove(listener);
    }
}
