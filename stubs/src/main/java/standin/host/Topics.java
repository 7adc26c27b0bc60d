// The stand-in host's in-process implementation: one node's end of the topic bus that all nodes share.
package standin.host;

import com.atlassian.bitbucket.cluster.ClusterNode;
import com.atlassian.bitbucket.topic.MessageEvent;
import com.atlassian.bitbucket.topic.TopicListener;
import com.atlassian.bitbucket.topic.TopicService;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each node delivers on one thread per topic, so the messages of a topic arrive in the order they were published.
 */
class Topics implements TopicService {
    private static final Logger log = LoggerFactory.getLogger(Topics.class);

    private final List<Topics> nodes;
    private final ClusterNode node;
    private final Map<String, Map<String, TopicListener<?>>> subscribers = new ConcurrentHashMap<>();
    private final Map<String, ExecutorService> queues = new ConcurrentHashMap<>();

    private record Delivery<T extends Serializable>(String getTopic, T getMessage, ClusterNode getSource)
            implements MessageEvent<T> {
    }

    /** @param first a node whose bus to join, or null for a new bus */
    Topics(Topics first, String nodeId) {
        nodes = first == null ? new CopyOnWriteArrayList<>() : first.nodes;
        node = () -> nodeId;
        nodes.add(this);
    }

    public <T extends Serializable> String subscribe(String topic, TopicListener<T> listener) {
        String id = UUID.randomUUID().toString();
        subscribers.computeIfAbsent(topic, t -> new ConcurrentHashMap<>()).put(id, listener);
        return id;
    }

    public void unsubscribe(String subscriptionId) {
        subscribers.values().forEach(listeners -> listeners.remove(subscriptionId));
    }

    public <T extends Serializable> void publish(String topic, T message) {
        for (Topics target : nodes) {
            // Every node, the publishing one included, receives this same message object rather
            // than a serialized copy as nodes of a Bitbucket cluster do, so a listener that
            // changes the message changes it for all others.
            target.deliver(new Delivery<>(topic, message, node));
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void deliver(Delivery<?> delivery) {
        queues.computeIfAbsent(delivery.getTopic(), topic -> Executors.newSingleThreadExecutor(
                HostServices.threads("topic " + topic + " on " + node.getId()))).execute(() -> {
            for (TopicListener listener : subscribers.getOrDefault(delivery.getTopic(), Map.of()).values()) {
                try {
                    listener.onMessage(delivery);
                } catch (Throwable e) {
                    log.warn("Topic listener failed on " + delivery.getTopic(), e);
                }
            }
        });
    }

    void stop() {
        nodes.remove(this);
        queues.values().forEach(ExecutorService::shutdownNow);
    }
}
