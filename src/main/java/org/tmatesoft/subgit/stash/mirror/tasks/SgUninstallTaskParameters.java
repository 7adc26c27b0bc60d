/*
 * Immutable flags that tell the uninstall task whether to delete settings and logs. The private
 * constructor limits them to two instances: DEFAULT keeps both, and DELETE_ALL deletes both.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import java.io.Serializable;

public class SgUninstallTaskParameters implements Serializable {

    /**
     * A fixed serialVersionUID keeps stored parameters readable across builds that keep these
     * fields.
     */
    private static final long serialVersionUID = 1L;

    public static final SgUninstallTaskParameters DEFAULT = new SgUninstallTaskParameters(false, false);

    public static final SgUninstallTaskParameters DELETE_ALL = new SgUninstallTaskParameters(true, true);

    private final boolean deleteSettings;
    private final boolean deleteLogs;

    private SgUninstallTaskParameters(boolean deleteSettings, boolean deleteLogs) {
        this.deleteSettings = deleteSettings;
        this.deleteLogs = deleteLogs;
    }

    public boolean isDeleteLogs() {
        return deleteLogs;
    }

    public boolean isDeleteSettings() {
        return deleteSettings;
    }

}
