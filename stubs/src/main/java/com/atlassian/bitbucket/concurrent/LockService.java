// Stand-in for the host server's API: named locks shared by the cluster.
package com.atlassian.bitbucket.concurrent;

import java.util.concurrent.locks.Lock;

public interface LockService {

    /** The same name gives the same lock. */
    Lock getLock(String lockName);
}
