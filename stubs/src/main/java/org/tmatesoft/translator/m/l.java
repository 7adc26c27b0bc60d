// Stand-in for the translation engine: the fixed files of a mirror below the Git repository directory.
package org.tmatesoft.translator.m;

import java.io.File;

public abstract class l {

    private final File dir;
    private final File meta;

    protected l(File repositoryDir, String metadataName) {
        this.dir = repositoryDir;
        this.meta = new File(repositoryDir, metadataName);
    }

    /** The Git repository directory. */
    public File d() {
        return dir;
    }

    /** The metadata directory. */
    public File i() {
        return meta;
    }

    /** The logs directory. */
    public File l() {
        return new File(meta, "logs");
    }

    /** The active config, present once an install succeeded. */
    public File e() {
        return new File(meta, "active.config");
    }

    /** Present once the mirror is configured; holds the SVN repository root URL. */
    public File g() {
        return new File(meta, "configured");
    }

    /** The SVN repository UUID. */
    public File x() {
        return new File(meta, "uuid");
    }

    /** The authors file: "svnuser = Name &lt;email&gt;" lines. */
    public File m() {
        return new File(meta, "authors.txt");
    }

    /** Which commit each SVN revision became: "revision commit" lines. */
    public File h() {
        return new File(meta, "revisions");
    }

    /** The work directory for exports and working copies. */
    public File A() {
        return new File(meta, "work");
    }

    /** The config the user edits. */
    public File visibleConfig() {
        return new File(meta, "config");
    }

    /** The config of the options the add-on sets. */
    public File hiddenConfig() {
        return new File(meta, "hidden.config");
    }
}
