// Stand-in for the host server's API: receives the messages of a topic.
package com.atlassian.bitbucket.topic;

import java.io.Serializable;

public interface TopicListener<T extends Serializable> {

    void onMessage(MessageEvent<T> event);
}
