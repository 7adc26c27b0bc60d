/*
 * Immutable holder of the authorisation settings: the mirror and import group names, plus flags
 * that enable group-based and admin-based checks. A static set of command names lets callers ask,
 * through isImportGroupCommand, whether a command is one of the listed import commands.
 */
package org.tmatesoft.subgit.stash.mirror.util;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class SgAuthorisationOptions implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Filled once in the static block and never changed afterwards; lookups are exact and
     * case-sensitive.
     */
    private static final Set IMPORT_USER_COMMANDS = new HashSet();

    static {
        IMPORT_USER_COMMANDS.add("configure");
        IMPORT_USER_COMMANDS.add("upload-file");
        IMPORT_USER_COMMANDS.add("test-connection");
        IMPORT_USER_COMMANDS.add("reset");
        IMPORT_USER_COMMANDS.add("start-import");
        IMPORT_USER_COMMANDS.add("stop-import");
        IMPORT_USER_COMMANDS.add("unsynced-remove");
        IMPORT_USER_COMMANDS.add("unsynced-restore");
        IMPORT_USER_COMMANDS.add("get-subversion-tree");
        IMPORT_USER_COMMANDS.add("cancel");
        IMPORT_USER_COMMANDS.add("poll");
        IMPORT_USER_COMMANDS.add("bootstrap");
        IMPORT_USER_COMMANDS.add("refresh");
    }

    public static boolean isImportGroupCommand(String command) {
        // A null command gives false, as does any name not listed, including one that differs only
        // in case.
        return command != null && IMPORT_USER_COMMANDS.contains(command);
    }

    private final boolean groupAuthorisationEnabled;
    private final String mirrorGroupName;
    private final String importGroupName;
    private final boolean adminAuthorisationEnabled;

    /**
     * The parameter order differs from the field order: both group names come first, then the
     * group flag, then the admin flag.
     */
    public SgAuthorisationOptions(String mirrorGroupName, String importGroupName, boolean groupAuthorisationEnabled, boolean adminAuthorisationEnabled) {
        this.mirrorGroupName = mirrorGroupName;
        this.importGroupName = importGroupName;
        this.groupAuthorisationEnabled = groupAuthorisationEnabled;
        this.adminAuthorisationEnabled = adminAuthorisationEnabled;
    }

    public String getMirrorGroupName() {
        return mirrorGroupName;
    }

    public String getImportGroupName() {
        return importGroupName;
    }

    public boolean isGroupAuthorisationEnabled() {
        return groupAuthorisationEnabled;
    }

    public boolean isAdminAuthorisationEnabled() {
        return adminAuthorisationEnabled;
    }
}
