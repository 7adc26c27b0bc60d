/*
 * Deletes, in one transaction, every given master record whose node is not among the active
 * records, then flushes and logs the deleted node ids. Records are first grouped by node through
 * the heartbeat's mapNodeToRecord, so only one row per node id is considered.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler;

import com.atlassian.sal.api.transaction.TransactionCallback;

import java.util.Collection;
import java.util.List;
import java.util.Map;

class DeleteInactiveRecordsCallback implements TransactionCallback<Void> {

    final Collection<SgMasterRecord> masterRecords;
    final List<SgMasterRecord> activeMasterRecords;
    final SgTaskSchedulerService.Heartbeat heartbeat;

    DeleteInactiveRecordsCallback(SgTaskSchedulerService.Heartbeat heartbeat, Collection<SgMasterRecord> records, List<SgMasterRecord> activeRecords) {
        this.heartbeat = heartbeat;
        this.masterRecords = records;
        this.activeMasterRecords = activeRecords;
    }

    @Override
    public Void doInTransaction() {
        Map<String, SgMasterRecord> deleteRecords = heartbeat.mapNodeToRecord(masterRecords);
        for (SgMasterRecord masterRecord: activeMasterRecords) {
            // Matching is by node id only, so an active node keeps its row even when it is a
            // different object; with the empty active list the heartbeat passes, every given
            // record is deleted.
            deleteRecords.remove(masterRecord.getNode());
        }
        //delete all inactive instances
        heartbeat.service.ao.delete(deleteRecords.values().toArray(new SgMasterRecord[deleteRecords.size()]));
        heartbeat.service.ao.flushAll();
        heartbeat.service.log("deleted inactive master records: " + deleteRecords.keySet());
        return null;
    }
}
