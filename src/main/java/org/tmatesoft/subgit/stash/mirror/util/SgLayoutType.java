package org.tmatesoft.subgit.stash.mirror.util;

/**
 * How the SVN URL maps to branches: AUTO finds the trunk path given, MANUAL takes the bindings
 * given, DIRECTORY takes the whole URL as one branch.
 */
public enum SgLayoutType {

    AUTO,

    MANUAL,

    DIRECTORY
}
