/*
 * Serializable pair holding this node's id and the master node's id; a null master id, as built by
 * unknownMaster, means no master is known.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler;

import java.io.Serializable;

public class SgClusterStatus implements Serializable {
  private final String masterNodeId;
  private final String nodeId;

  public static SgClusterStatus unknownMaster(String nodeId) {
    return new SgClusterStatus(null, nodeId);
  }

  public static SgClusterStatus build(String masterNodeId, String nodeId) {
    return new SgClusterStatus(masterNodeId, nodeId);
  }

  public SgClusterStatus(String masterNodeId, String nodeId) {
    this.masterNodeId = masterNodeId;
    this.nodeId = nodeId;
  }

  public String getMasterNodeId() {
    return masterNodeId;
  }

  public String getNodeId() {
    return nodeId;
  }
}
