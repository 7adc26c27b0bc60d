/*
 * Records the outcome of a verification run: version, revision, completion flag and issues found,
 * plus a rebuild revision derived from the issues. The nested Builder gathers values step by step,
 * converts each raw issue through SgVerifyIssue.create, and build() passes an array to the
 * constructor, which computes the derived value once.
 */
package org.tmatesoft.subgit.stash.mirror.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import org.tmatesoft.translator.m.bi;

public class SgVerifyInfo implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String verifiedVersion;

  private final long verifiedRevision;

  private final boolean verifyCompleted;

  private final SgVerifyIssue[] issues;

  /**
   * Smallest rebuildRevision among the issues, or 1 when there are none.
   */
  private final long rebuildRevision;

  public SgVerifyInfo(String verifiedVersion, long verifiedRevision, boolean verifyCompleted, SgVerifyIssue[] issues) {
    super();
    this.verifiedVersion = verifiedVersion;
    this.verifiedRevision = verifiedRevision;
    this.verifyCompleted = verifyCompleted;
    this.issues = issues;
    // Linear scan for the minimum: issues with rebuild revisions 12, 7 and 9 give 7. A null or
    // empty array falls to the default below.
    if (issues != null && issues.length > 0) {
      long rebuildRevision = issues[0].getRebuildRevision();
      for (int i = 1; i < issues.length; i++) {
        if (issues[i].getRebuildRevision() < rebuildRevision) {
          rebuildRevision = issues[i].getRebuildRevision();
        }
      }
      this.rebuildRevision = rebuildRevision;
    } else {
      this.rebuildRevision = 1;
    }
  }

  public long getRebuildRevision() {
    return rebuildRevision;
  }

  public String getVerifiedVersion() {
    return verifiedVersion;
  }

  public long getVerifiedRevision() {
    return verifiedRevision;
  }

  public boolean isVerifyCompleted() {
    return verifyCompleted;
  }

  public SgVerifyIssue[] getIssues() {
    return issues;
  }

  public static class Builder {

    private String verifiedVersion;

    private long verifiedRevision;
  
    private boolean verifyCompleted;
  
    private Collection<SgVerifyIssue> issues;
  
    public Builder() {
      issues = new ArrayList<SgVerifyIssue>();
    }

    public Builder setVersion(String verifiedVersion) {
      this.verifiedVersion = verifiedVersion;
      return this;
    }

    public Builder setRevision(long verifiedRevision) {
      this.verifiedRevision = verifiedRevision;
      return this;
    }

    public Builder setCompleted(boolean verifyCompleted) {
      this.verifyCompleted = verifyCompleted;
      return this;
    }

    /**
     * Replaces any issues set earlier instead of appending; a null collection leaves the list
     * empty.
     */
    public Builder setIssues(Collection<bi> c) {
      issues.clear();
      if (c != null) {
        c.forEach(i -> {
          issues.add(SgVerifyIssue.create(i));
        });
      }
      return this;
    }

    /**
     * Each call copies the current list into a new array, which is never null.
     */
    public SgVerifyInfo build() {
      return new SgVerifyInfo(verifiedVersion, verifiedRevision, verifyCompleted, issues.toArray(new SgVerifyIssue[issues.size()]));
    }

  }

}
