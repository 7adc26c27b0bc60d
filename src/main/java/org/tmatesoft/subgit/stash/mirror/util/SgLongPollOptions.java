/*
 * Immutable serializable pair of a long-poll interval and an enabled flag; both are set once in
 * the constructor and only read through the getters.
 */
package org.tmatesoft.subgit.stash.mirror.util;

import java.io.Serializable;

public class SgLongPollOptions implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int interval;
    private final boolean enabled;

    public SgLongPollOptions(int interval, boolean enabled) {
        this.interval = interval;
        this.enabled = enabled;
    }

    public int getInterval() {
        return interval;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
