package org.tmatesoft.subgit.stash.mirror;

/**
 * The state of a scope's mirror, computed from the repository's files, its settings and the
 * licence.
 */
public enum SgMirrorStage {

    /** Not configured yet. */
    INITIAL,

    /** Configured, not installed. */
    CONFIGURED,

    /** An active mirror. */
    INSTALLED,

    /** Installed, with PAUSED set. */
    PAUSED,

    /** Installed by an older version. */
    LEGACY,

    NO_LICENSE,

    /** Mirrored by a translator installation outside the add-on, on this host. */
    EXTERNAL_LOCAL,

    /** Mirrored by a translator installation outside the add-on, elsewhere. */
    EXTERNAL_REMOTE,

    /** The repository no longer exists. */
    MISSING,

    UNKNOWN
}
