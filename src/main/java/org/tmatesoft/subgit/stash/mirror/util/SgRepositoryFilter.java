package org.tmatesoft.subgit.stash.mirror.util;

import com.a.a.a.b.i;
import com.a.a.a.b.k;
import com.a.a.a.c.M;
import com.a.a.a.c.aB;
import com.a.a.a.c.aC;
import com.a.a.a.c.ae;
import com.a.a.a.c.af;
import com.a.a.a.c.ai;
import com.a.a.a.c.e;
import com.a.a.a.c.f;
import com.a.a.a.d.H;
import com.a.a.a.d.aA;
import com.a.a.a.d.aS;
import com.a.a.a.d.au;

import java.io.File;
import java.util.Collection;
import java.util.Set;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.PersonIdent;
import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.rest.SgSvnSyncInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.translator.m.d.c;
import org.tmatesoft.translator.m.l;

/**
 * Utility class to provide repository filtering mechanism. A repository can be
 * synchronized by SubGit mirror plug-in, when it is linked (bound) to a SVN
 * repository.
 * 
 * @see SgFileUtil
 * 
 * <p>
 * Normally every repository has it's SVN path prefix used for synchronization
 * and SVN UUID.
 * <p>
 * Decision to synchronize repository depends on:
 * <ul>
 * <li>the repository should be valid and available;
 * <li>the repository should have correct configuration (i.e. path prefixes);
 * <li>the SVN UUID in the REST request should be equal to the UUID of the
 * repository;
 * <li>the synchronized SVN revision in the REST request should be higher than
 * the synchronized repository revision;
 * <li>the changed SVN paths in the REST request should match the path prefixes
 * of the repository.
 * </ul>
 */

public class SgRepositoryFilter {
  /**
   * Decides if the repository should be synchronized.
   * 
   * @param repositoryDir
   *          A valid repository directory.
   * @param syncInfo
   *          A {@link SgSvnSyncInfo} instance that contains the required
   *          synchronization information.
   * @param logger
   *          A logger to print additional logging.
   * @return <code>true</code>, if the repository should be synchronized, and
   *         <code>false</code> otherwise.
   */
  @SneakyThrows
  public static boolean shouldSync(
      File repositoryDir, 
      SgSvnSyncInfo syncInfo,
      Logger logger) {    
    // A null request or a request without an SVN UUID never syncs, and both checks run before any
    // repository object is created, so nothing has to be released.
    if (syncInfo == null) {
      return false;
    }
    // the SVN UUID is required
    String syncUuid = syncInfo.getUuid();
    if (syncUuid == null) {
      return false;
    }
    
    // wrap the repository directory
    l gitRepo = c.b(repositoryDir);
    
    // get repository directory
    repositoryDir = gitRepo.d();
    
    // Declared outside the try so the finally block can reach it; it stays null if ae.a throws,
    // and the null check there skips C().
    ae svnRepo = null;
    
    try { 
      svnRepo = ae.a(repositoryDir, aA.a, aS.a);      
      // This case returns false quietly, unlike the missing UUID file below, which throws.
      if (!svnRepo.x()) {
        File rebuildFile = svnRepo.k().g();

        logger.debug("\"" + rebuildFile.getAbsolutePath() + 
            "\" is missing, the synchronization will not be performed");
        
        return false;
      }
      
      // the file holding the repository's SVN UUID
      File uuidFile = gitRepo.x();
      
      if (!SgFileUtil.isFileExistsAndReadable(uuidFile)) {
        throw new SgException("\"" + uuidFile.getAbsolutePath() + 
            "\" is missing, the synchronization will not be performed");
      }
      
      String repositoryUuid = SgTextUtil.loadTextFileContents(uuidFile);
      
      // Exact, case-sensitive match: the file side is trimmed by loadTextFileContents, the request
      // side is not, and an unreadable file yields "" and so never matches.
      if (!syncUuid.equals(repositoryUuid)) {
        logger.debug("Not synchronizing repository at '" + 
            repositoryDir.getAbsolutePath() + 
            "' because it's SVN UUID '" + repositoryUuid + 
            "' doesn't match '" + syncUuid + "' from the REST request");
        
        return false;
      }
      Set<String> pathsCollection = syncInfo.getAffectedPaths();  
      
      // An empty path set syncs at once, before the path prefix count and the synced revision are
      // checked, so such a request goes through even for a repository whose prefix setup would
      // otherwise make this method throw.
      if (pathsCollection.isEmpty()) {
        logger.debug("No paths provided to the REST request, synchronizing" +
            " the repository at '" + repositoryDir.getAbsolutePath() + "'");
        
        return true;
      }
    
      Collection<aC> paths = svnRepo.i().b();

      // there can be only one path prefix configured
      if (paths.size() != 1) {
        throw new SgException("Wrong '" + repositoryDir.getAbsolutePath() + 
            "' repository configuration, the synchronization will not be performed");
      }
      
      aB pathPrefix = svnRepo.a(paths.iterator().next());
      
      // skip the repository if the revision from the REST request is
      // already synced
      long pathPrefixSyncedRevision = pathPrefix.e();
      
      // A synced revision that is not a valid SVN revision number skips this check. Otherwise an
      // equal revision counts as done: synced 10 with request 10 returns false, request 11 goes
      // on.
      if (SVNRevision.isValidRevisionNumber(pathPrefixSyncedRevision) && 
          pathPrefixSyncedRevision >= syncInfo.getRevision()) {
        logger.debug("Revision '" + syncInfo.getRevision() + 
            "' has been already synced for repository at '" + 
            repositoryDir.getAbsolutePath() + "'");
        
        return false;
      }
      
      String pathPrefixString = pathPrefix.k();
      
      logger.debug("Path prefix '" + pathPrefixString + "'");
      
      // build log entry for filtering changed paths
      M logEntry = buildLogEntry(pathPrefixString, syncInfo);
      
      if (logEntry == null) {
        // log entry can't be built
        throw new SgException("Failed to build log entry, wrong REST request");
      }
      
      if (logEntry.b().c()) {
        // there's no changes within the specified path prefix
        logger.debug("No changes within the path prefix '" + 
            pathPrefixString + "'" + ", the synchronization will not be performed");

        return false;
      }
      
      logger.debug("Log entry for synchronization: '" + logEntry + "'");
      logger.debug("Log entry changes for synchronization: '" + logEntry.b() + "'");
      // check the layout
      ai layout = pathPrefix.b().e();
      logger.debug("Layout: '" + layout + "'");  
      return H.a(logEntry, layout);
    } catch (i e) {
      // Only i is wrapped; SgException and other exceptions pass through unchanged, checked ones
      // through @SneakyThrows.
      throw SgException.wrap(e);
    } finally {
      // Runs on every return and on every thrown exception after ae.a succeeded.
      if (svnRepo != null) {
        svnRepo.C();
      }
    }
  }
  
  /*
   * Creates a mock SVN log entry holding the affected paths relative to the
   * path prefix.
   */
  private static M buildLogEntry(String pathPrefix, SgSvnSyncInfo syncInfo) {
    f logEntryChanges = new f();
    for (String path: (Set<String>) syncInfo.getAffectedPaths()) {
      // With prefix "trunk", "trunk/src/A.java" becomes "src/A.java", "trunk/" becomes "", and
      // "trunk" or "trunkX/a" are dropped. An empty prefix keeps every path as given.
      if (!"".equals(pathPrefix) && path.startsWith(pathPrefix + "/")) {
        path = path.substring((pathPrefix + "/").length());
      } else if (!"".equals(pathPrefix)) {
        path = null;
      }
      if (path != null) {
        // Only one trailing slash is removed: "src/dir/" becomes "src/dir".
        if (path.endsWith("/")) {
          path = path.substring(0, path.length() - "/".length());
        }
        // Every kept path is recorded with type 'M' at the request revision.
        logEntryChanges.a(new e(path, syncInfo.getRevision(), 'M', false));
      }
    }
    // An entry is still built when no path survived the filter; the caller detects that through
    // its empty changes. Any failure yields null, which the caller turns into an SgException.
    try {
      return new M(syncInfo.getRevision(), logEntryChanges, 
          new PersonIdent("name", "email"), "name", "", au.a(SVNURL.parseURIEncoded("http://host/path")), syncInfo.getUuid());
    } catch (k e) {
      return null;
    } catch (SVNException e) {
      return null;
    }
  }
  
  /**
   * Decides if a repository is related to SubGit.
   * 
   * @param repositoryDir
   *          A repository directory.
   * @return <code>true</code>, if the repository is related to SubGit, and
   *         <code>false</code> otherwise.
   */
  public static boolean isRelatedToSubGit(File repositoryDir) {
    if (repositoryDir == null) {
      return false;
    }
    
    // wrap the repository directory
    l gitRepo = c.b(repositoryDir);
    
    // The file from c.b is checked first; the file from af.b is consulted only when it is missing,
    // and either one makes the result true.
    File uuidFile = gitRepo.g();
    
    if (SgFileUtil.isFileExistsAndReadable(uuidFile)) {
      return true;
    }
    
    af suspendedRepo = af.b(repositoryDir);
    
    return SgFileUtil.isFileExistsAndReadable(suspendedRepo.g());
  }
  
  /**
   * Decides if the repository is in active SubGit mirror mode.
   * 
   * @param repositoryDir 
   *          A valid repository directory.
   * @return <code>true</code>, if the repository is in active SubGit mirror 
   *         mode, and <code>false</code> otherwise.
   */
  public static boolean isActiveMirror(File repositoryDir) {
    // A null directory returns false without touching the file system.
    if (repositoryDir == null) {
      return false;
    }
    
    // get wrapped repository object 
    l mirrorRepo = c.b(repositoryDir);
    
    // the repository is active when this file exists
    File configFile = mirrorRepo.e();
    
    return SgFileUtil.isFileExistsAndReadable(configFile);
  }
}
