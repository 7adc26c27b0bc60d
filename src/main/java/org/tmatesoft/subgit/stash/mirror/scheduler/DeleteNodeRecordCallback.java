/*
 * Looks up this node's master record by node id and, if one exists, deletes, flushes and logs it.
 * A master runs this when it shuts down, so other nodes see no live record without waiting for it
 * to expire.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler;

import com.atlassian.sal.api.transaction.TransactionCallback;

class DeleteNodeRecordCallback implements TransactionCallback<Void> {

    final SgTaskSchedulerService.Heartbeat heartbeat;

    DeleteNodeRecordCallback(SgTaskSchedulerService.Heartbeat heartbeat) {
        this.heartbeat = heartbeat;
    }

    @Override
    public Void doInTransaction() {
        SgMasterRecord record = heartbeat.service.ao.get(SgMasterRecord.class, heartbeat.service.clusterService.getNodeId());
        if (record != null) {
            heartbeat.service.ao.delete(record);
            heartbeat.service.ao.flush(record);
            heartbeat.service.log("deleted this node master record: " + heartbeat.service.clusterService.getNodeId());
        }
        return null;
    }
}
