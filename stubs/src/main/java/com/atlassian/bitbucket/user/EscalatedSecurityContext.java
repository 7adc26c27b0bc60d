// Stand-in for the host server's API: a reusable grant of extra permissions.
package com.atlassian.bitbucket.user;

import com.atlassian.bitbucket.util.Operation;

public interface EscalatedSecurityContext {

    /** Runs the operation on the calling thread with the permission added for this call only. */
    <T, E extends Throwable> T call(Operation<T, E> operation) throws E;
}
