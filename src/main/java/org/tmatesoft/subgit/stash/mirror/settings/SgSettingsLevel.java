package org.tmatesoft.subgit.stash.mirror.settings;

/**
 * Who sets an option: the add-on itself (the mirror's state) or the user (configuration).
 */
public enum SgSettingsLevel {

    SYSTEM,

    USER
}
