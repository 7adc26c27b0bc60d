/*
 * Opens a session to a fixed repository URL, prints the revision of its root entry at the latest
 * revision, and closes the session even when the lookup fails.
 */
package org.tmatesoft.svn.util;

import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

public class SVNTest {
  public static void main(String args[]) throws SVNException {
    SVNURL url = SVNURL.parseURIEncoded("https://svn.codehost.example/repos/project");
    SVNRepository repository = null;
    try {
      repository = SVNRepositoryFactory.create(url);
      // The empty path names the session URL itself, and -1 asks for the latest revision.
      SVNDirEntry info = repository.info("", -1);
      System.out.printf("rev %s\n", info.getRevision());
    } finally {
      // Stays null if create threw, leaving no session to close.
      if (repository != null) {
        repository.closeSession();
      }
    }

  }
}
