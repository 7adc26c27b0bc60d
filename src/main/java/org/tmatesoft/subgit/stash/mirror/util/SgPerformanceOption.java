/*
 * Two tracking modes, TRACK_ALL and TRACK_ACTIVE, with no fields or behaviour of their own.
 */
package org.tmatesoft.subgit.stash.mirror.util;

public enum SgPerformanceOption {

    TRACK_ALL,

    TRACK_ACTIVE
}
