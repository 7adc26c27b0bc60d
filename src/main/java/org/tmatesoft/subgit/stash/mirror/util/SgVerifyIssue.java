/*
 * Describes one issue found by verification: a remote branch, an optional local branch, an SVN
 * branch and two revisions. The static create method builds it from a bi, and SgVerifyInfo takes
 * the lowest rebuildRevision over all its issues. Fields are set only by the constructor, as no
 * setters exist.
 */
package org.tmatesoft.subgit.stash.mirror.util;

import java.io.Serializable;

import org.tmatesoft.translator.m.bi;

public class SgVerifyIssue implements Serializable {

  private static final long serialVersionUID = 1L;

  private String remoteBranch;

  private String localBranch;

  private String svnBranch;

  private long affectedRevision;

  private long rebuildRevision;

  public SgVerifyIssue(String remoteBranch, String localBranch, String svnBranch, long affectedRevision, long rebuildRevision) {
    super();
    this.remoteBranch = remoteBranch;
    this.localBranch = localBranch;
    this.svnBranch = svnBranch;
    this.affectedRevision = affectedRevision;
    this.rebuildRevision = rebuildRevision;
  }

  public String getRemoteBranch() {
    return remoteBranch;
  }

  public String getLocalBranch() {
    return localBranch;
  }

  public String getSvnBranch() {
    return svnBranch;
  }

  public long getAffectedRevision() {
    return affectedRevision;
  }

  public long getRebuildRevision() {
    return rebuildRevision;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("SgVerifyIssue{");
    sb.append("remoteBranch='").append(remoteBranch).append('\'');
    sb.append(", localBranch='").append(localBranch).append('\'');
    sb.append(", svnBranch='").append(svnBranch).append('\'');
    sb.append(", affectedRevision=").append(affectedRevision);
    sb.append(", rebuildRevision=").append(rebuildRevision);
    sb.append('}');
    return sb.toString();
  }

  public static SgVerifyIssue create(bi i) {
    String remoteBranch = i.b().b().toString();
    // Only the local branch may be absent: it becomes null when i.a() returns null, while the
    // remote branch path has no such check.
    String localBranch = i.a() != null ? i.a().b().toString() : null;
    String svnBranch = i.b().a();
    // rebuildRevision is one below i.c(), so 10 yields 9; affectedRevision is i.e() unchanged.
    return new SgVerifyIssue(remoteBranch, localBranch, svnBranch, i.e(), i.c() - 1);
  }

}
