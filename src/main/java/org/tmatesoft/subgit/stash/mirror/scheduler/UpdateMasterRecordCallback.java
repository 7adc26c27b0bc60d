/*
 * Refreshes an existing master record in place inside a transaction. It sets the timestamp to now
 * and the interval to the new beat interval, then saves and flushes the record. The heartbeat
 * computes expiry from this same object, so the new values take effect at once.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler;

import com.atlassian.sal.api.transaction.TransactionCallback;

class UpdateMasterRecordCallback implements TransactionCallback<Void> {
    final SgMasterRecord masterRecord;
    final long interval;
    final SgTaskSchedulerService.Heartbeat heartbeat;

    UpdateMasterRecordCallback(SgTaskSchedulerService.Heartbeat heartbeat, SgMasterRecord masterRecord, long interval) {
        this.heartbeat = heartbeat;
        this.masterRecord = masterRecord;
        this.interval = interval;
    }

    @Override
    public Void doInTransaction() {
        masterRecord.setTimestamp(System.currentTimeMillis());
        masterRecord.setInterval(interval);
        masterRecord.save();
        heartbeat.service.ao.flush(masterRecord);
        return null;
    }
}
