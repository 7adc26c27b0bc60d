// Stand-in for the host server's API: a node of the cluster.
package com.atlassian.bitbucket.cluster;

public interface ClusterNode {

    String getId();
}
