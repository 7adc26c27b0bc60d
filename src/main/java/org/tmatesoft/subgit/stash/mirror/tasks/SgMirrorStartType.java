package org.tmatesoft.subgit.stash.mirror.tasks;

/**
 * What a configured mirror does next: mirror both ways, import once, or nothing.
 */
public enum SgMirrorStartType {
    MIRROR, IMPORT, NONE;

    /**
     * Matches the names ignoring case; any other text, null among it, gives NONE.
     */
    public static SgMirrorStartType fromString(String name) {
        for (SgMirrorStartType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return NONE;
    }
}
