/*
 * Reads every master record inside a transaction, retrying failed reads. Retries are 100 ms apart
 * until HEARTBEAT_DB_READ_DELAY (1000 ms) has passed since the first attempt; after that the last
 * ActiveObjectsException is rethrown to the caller.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler;

import com.atlassian.sal.api.transaction.TransactionCallback;

import net.java.ao.ActiveObjectsException;

class ReadMasterRecordsCallback implements TransactionCallback<SgMasterRecord[]> {

    final SgTaskSchedulerService.Heartbeat heartbeat;

    ReadMasterRecordsCallback(SgTaskSchedulerService.Heartbeat heartbeat) {
        this.heartbeat = heartbeat;
    }

    @Override
    public SgMasterRecord[] doInTransaction() {
        long startTime = System.currentTimeMillis();
        while (true) {
            try {
                return heartbeat.service.ao.find(SgMasterRecord.class);
            } catch (ActiveObjectsException e) {
                heartbeat.service.logger.error("Failed to read master records", e);
                //retry read until maximum read delay reached
                if (System.currentTimeMillis() > startTime + SgTaskSchedulerService.HEARTBEAT_DB_READ_DELAY) {
                    throw e;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e2) {
                    // The interrupt is logged and swallowed and the retry loop continues; catching
                    // it leaves the thread's interrupt flag cleared.
                    heartbeat.service.logger.info("Heartbeat read delay interrupted", e2);
                }
            }
        }
    }
}
