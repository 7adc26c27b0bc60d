// Stand-in for the host server's API: publish / subscribe across the cluster's nodes.
package com.atlassian.bitbucket.topic;

import java.io.Serializable;

public interface TopicService {

    /** @return the subscription id for {@link #unsubscribe} */
    <T extends Serializable> String subscribe(String topic, TopicListener<T> listener);

    void unsubscribe(String subscriptionId);

    /** Delivers the message asynchronously, in order per topic, to the topic's subscribers on every node. */
    <T extends Serializable> void publish(String topic, T message);
}
