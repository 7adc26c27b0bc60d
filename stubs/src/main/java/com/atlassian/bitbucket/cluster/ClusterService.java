// Stand-in for the host server's API: the cluster this node belongs to.
package com.atlassian.bitbucket.cluster;

public interface ClusterService {

    String getNodeId();
}
