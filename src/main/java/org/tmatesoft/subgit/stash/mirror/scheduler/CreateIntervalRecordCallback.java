/*
 * Inserts this cluster node's master record inside a transaction and returns it. The record is
 * keyed by the node id and stamped with the current time and the given beat interval, then saved
 * and flushed. The heartbeat uses it when the table has no record for this node yet.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler;

import com.atlassian.sal.api.transaction.TransactionCallback;

import net.java.ao.DBParam;

class CreateIntervalRecordCallback implements TransactionCallback<SgMasterRecord> {

    final long interval;
    final SgTaskSchedulerService.Heartbeat heartbeat;

    CreateIntervalRecordCallback(SgTaskSchedulerService.Heartbeat heartbeat, long interval) {
        this.heartbeat = heartbeat;
        this.interval = interval;
    }

    @Override
    public SgMasterRecord doInTransaction() {
        SgMasterRecord record = heartbeat.service.ao.create(SgMasterRecord.class,
                new DBParam("NODE", heartbeat.service.clusterService.getNodeId()));
        record.setTimestamp(System.currentTimeMillis());
        record.setInterval(interval);
        record.save();
        heartbeat.service.ao.flush(record);
        return record;
    }
}
