// Stand-in for the host server's API: one ref moved by a push or an event.
package com.atlassian.bitbucket.repository;

public interface RefChange {

    MinimalRef getRef();

    String getFromHash();

    String getToHash();

    RefChangeType getType();
}
