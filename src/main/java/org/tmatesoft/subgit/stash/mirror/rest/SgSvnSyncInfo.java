/*
 * Carries the SVN UUID, revision and raw changed-path text that select which mirrors to sync,
 * filled from a request body or by forUUID. The path text is parsed into a set on the first
 * getAffectedPaths call and kept.
 */
package org.tmatesoft.subgit.stash.mirror.rest;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SgSvnSyncInfo {

    @XmlElement private long revision;
    @XmlElement private String changedPaths;
    @XmlElement private String uuid;

    /**
     * Null means the changed paths are not yet parsed; forUUID sets it to an empty set up front.
     */
    private Set affectedPaths;

    public static SgSvnSyncInfo forUUID(String uuid) {
        return new SgSvnSyncInfo(uuid);
    }

    /**
     * Used when unmarshalling a body; revision starts at -1 and the paths stay null until first
     * read.
     */
    private SgSvnSyncInfo() {
        this.affectedPaths = null;
        this.revision = -1;
    }

    /**
     * UUID-only info with revision -1 and no paths, so only the UUID can match a repository.
     */
    private SgSvnSyncInfo(String uuid) {
        this.uuid = uuid;
        this.revision = -1;
        this.changedPaths = null;
        this.affectedPaths = Collections.emptySet();
    }

    public long getRevision() {
        return revision;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Parses the raw text on the first call and returns the same set afterwards.
     */
    public Set getAffectedPaths() {
        if (affectedPaths == null) {
            affectedPaths = getAffectedPaths(changedPaths);
        }
        return affectedPaths;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        sb.append("uuid=");
        sb.append(uuid);
        sb.append(";revision=");
        sb.append(revision);
        sb.append(";");

        sb.append("paths=[");
        for (String path : (Set<String>) getAffectedPaths()) {
            sb.append(path);
            sb.append(",");
        }
        sb.append("]");

        return sb.toString();
    }

    private static Set getAffectedPaths(String changedPaths) {
        if (changedPaths == null) {
            return Collections.emptySet();
        }
        final String[] lines = changedPaths.split("\n");
        Set<String> pathset = new HashSet<String>();
        // each line carries a 4-character change status prefix before the path
        for (String line : lines) {
            // Lines of four or fewer characters and lines starting with a space are skipped; "M
            // trunk/a.txt" gives "trunk/a.txt".
            if (line.length() > 4 && line.charAt(0) != ' ') {
                String path = line.substring(4, line.length());
                pathset.add(path);
            }
        }
        return pathset;
    }

}
