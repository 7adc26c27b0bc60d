// Stand-in for the host server's API: called for every push before its refs are updated.
package com.atlassian.bitbucket.hook;

import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.Repository;

import java.util.Collection;

public interface PreReceiveHook {

    /** @return false to reject the push */
    boolean onReceive(Repository repository, Collection<RefChange> refChanges, HookResponse hookResponse);
}
