// Stand-in for the host server's API: one delivered topic message.
package com.atlassian.bitbucket.topic;

import com.atlassian.bitbucket.cluster.ClusterNode;

import java.io.Serializable;

public interface MessageEvent<T extends Serializable> {

    String getTopic();

    T getMessage();

    /** The node that published the message. */
    ClusterNode getSource();
}
