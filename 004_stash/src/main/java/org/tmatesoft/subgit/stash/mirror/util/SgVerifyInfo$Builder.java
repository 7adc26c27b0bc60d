package org.tmatesoft.subgit.stash.mirror.util;

import java.util.ArrayList;
import java.util.Collection;

import org.tmatesoft.translator.m.bi;

public class SgVerifyInfo$Builder {

  private String verifiedVersion;

  private long verifiedRevision;
  
  private boolean verifyCompleted;
  
  private Collection<SgVerifyIssue> issues;
  
  /**
   * Fields left unset build with a null version, revision 0 and completed false.
   */
  public SgVerifyInfo$Builder() {
    issues = new ArrayList<SgVerifyIssue>();
  }

  public SgVerifyInfo$Builder setVersion(String verifiedVersion) {
    this.verifiedVersion = verifiedVersion;
    return this;
  }

  public SgVerifyInfo$Builder setRevision(long verifiedRevision) {
    this.verifiedRevision = verifiedRevision;
    return this;
  }

  public SgVerifyInfo$Builder setCompleted(boolean verifyCompleted) {
    this.verifyCompleted = verifyCompleted;
    return this;
  }

  public SgVerifyInfo$Builder setIssues(Collection<bi> c) {
    // Replaces any earlier issues instead of adding to them, and a null collection leaves the list
    // empty.
    issues.clear();
    if (c != null) {
      c.forEach(i -> {
        issues.add(SgVerifyIssue.create(i));
      });
    }
    return this;
  }

  public SgVerifyInfo build() {
    // Copies into a new array, so later setIssues calls do not change an SgVerifyInfo that was
    // already built.
    return new SgVerifyInfo(verifiedVersion, verifiedRevision, verifyCompleted, issues.toArray(new SgVerifyIssue[issues.size()]));
  }

}
