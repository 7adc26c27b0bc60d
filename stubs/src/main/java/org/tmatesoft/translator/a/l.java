// Stand-in for the translation engine: the listener of a verification.
package org.tmatesoft.translator.a;

import java.io.File;

import org.tmatesoft.translator.m.bi;

public interface l {

    void startVerification(File gitRepositoryDir);

    void startLocationVerification(File subversionRepositoryRoot, long startRevision, long headRevision);

    /** A revision checked; its is the percentage done. */
    void onProgress(int its, long currentSvnRev);

    /** A revision whose commit is missing. */
    void onRevision(bi issue);

    void endLocationVerification(File subversionRepositoryRoot, File gitRepositoryDir);

    void endVerification(File subversionRepositoryRoot);
}
