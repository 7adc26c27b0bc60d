/*
 * Inserts a master record for this node with the current time and an interval of zero, then saves
 * and flushes it. By the heartbeat's expiry rule, such a record stays alive only for the two
 * database delays, for example timestamp T expires at T + 0 + 2000 + 1000 = T + 3000 ms.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler;

import com.atlassian.sal.api.transaction.TransactionCallback;

import net.java.ao.DBParam;

class CreateZeroIntervalRecordCallback implements TransactionCallback<Void> {

    final SgTaskSchedulerService.Heartbeat heartbeat;

    CreateZeroIntervalRecordCallback(SgTaskSchedulerService.Heartbeat heartbeat) {
        this.heartbeat = heartbeat;
    }

    @Override
    public Void doInTransaction() {
        SgMasterRecord record = heartbeat.service.ao.create(SgMasterRecord.class,
                new DBParam("NODE", heartbeat.service.clusterService.getNodeId()));
        record.setTimestamp(System.currentTimeMillis());
        record.setInterval(0);
        record.save();
        heartbeat.service.ao.flush(record);
        return null;
    }
}
