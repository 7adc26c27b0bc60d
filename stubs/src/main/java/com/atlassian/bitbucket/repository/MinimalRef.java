// Stand-in for the host server's API: a ref by its full and display names.
package com.atlassian.bitbucket.repository;

public interface MinimalRef {

    String getId();

    String getDisplayId();

    StandardRefType getType();
}
