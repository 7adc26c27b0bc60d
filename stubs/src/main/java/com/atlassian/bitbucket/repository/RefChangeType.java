// Stand-in for the host server's API: kinds of ref change.
package com.atlassian.bitbucket.repository;

public enum RefChangeType {
    ADD, DELETE, UPDATE
}
