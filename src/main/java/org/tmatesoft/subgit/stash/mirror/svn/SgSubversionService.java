/*
 * Each public operation gets an SVNRepository from open, which reads SVN_URL and builds a
 * BasicAuthenticationManager from CREDENTIALS, and closes the session in a finally block.
 * createAuthenticationProvider uses the same credential logic for callers that need only the
 * manager. @SneakyThrows lets SVNException leave these methods without being declared.
 */
package org.tmatesoft.subgit.stash.mirror.svn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.SgCredentials;
import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettings;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.subgit.stash.mirror.util.SgTextUtil;
import org.tmatesoft.svn.core.ISVNCanceller;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

/**
 * Reaches the SVN repository at SVN_URL with CREDENTIALS (user name and password).
 */
public class SgSubversionService {

    /**
     * Connects and answers url, root, uuid and the latest revision.
     */
    @SneakyThrows
    public Map<String, Object> testConnection(SgSettingsSnapshot settings) {
        // Opened outside the try, so a failure to open leaves no session to close.
        SVNRepository repository = open(settings);
        try {
            repository.testConnection();
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("url", repository.getLocation().toString());
            // True forces a request to the server instead of a cached value; the same holds for
            // the UUID.
            result.put("root", repository.getRepositoryRoot(true).toString());
            result.put("uuid", repository.getRepositoryUUID(true));
            result.put("revision", repository.getLatestRevision());
            return result;
        } finally {
            repository.closeSession();
        }
    }

    /**
     * The entries under the URL at HEAD, two levels deep: name, path (relative to the URL), dir and,
     * for a directory of the first level, its children.
     */
    @SneakyThrows
    public List<Map<String, Object>> loadNodes(SgSettingsSnapshot settings) {
        SVNRepository repository = open(settings);
        try {
            // Starts at the URL itself, the empty relative path, with depth 2.
            return loadNodes(repository, "", 2);
        } finally {
            repository.closeSession();
        }
    }

    private List<Map<String, Object>> loadNodes(SVNRepository repository, String path, int depth) throws SVNException {
        List<Map<String, Object>> nodes = new ArrayList<>();
        // Revision -1 is HEAD in SVNKit; null skips entry properties, and the entries are
        // collected into the given list.
        for (SVNDirEntry entry : repository.getDir(path, -1, null, new ArrayList<>())) {
            // For path "trunk" and entry "src" this gives "trunk/src"; at the top it is just
            // "src".
            String entryPath = path.isEmpty() ? entry.getName() : path + "/" + entry.getName();
            boolean directory = entry.getKind() == SVNNodeKind.DIR;
            Map<String, Object> node = new LinkedHashMap<>();
            node.put("name", entry.getName());
            node.put("path", entryPath);
            node.put("dir", directory);
            // Depth 2 recurses with depth 1, whose directories fail this test, so only first-level
            // directories get children.
            if (directory && depth > 1) {
                node.put("children", loadNodes(repository, entryPath, depth - 1));
            }
            nodes.add(node);
        }
        return nodes;
    }

    /**
     * The number of revisions in the history of the URL.
     */
    @SneakyThrows
    public long computeRevisionsCount(SgSettings settings, ISVNCanceller canceller) {
        SVNRepository repository = open(settings);
        // Set before log so that a long history walk can be stopped through the canceller.
        repository.setCanceller(canceller);
        try {
            // Logs revisions 0 to HEAD without changed paths, following copies since strictNode is
            // false; the handler ignores entries, and log returns how many it handled.
            return repository.log(new String[] {""}, 0, -1, false, false, entry -> {});
        } finally {
            repository.closeSession();
        }
    }

    public ISVNAuthenticationManager createAuthenticationProvider(SgSettings settings, Logger logger) {
        ISVNAuthenticationManager authenticationManager = createAuthenticationManager(settings);
        // Logs "SVN user: null" when no credentials are set.
        logger.info("SVN user: " + authenticationManager.getUserName());
        return authenticationManager;
    }

    private ISVNAuthenticationManager createAuthenticationManager(SgSettings settings) {
        SgCredentials credentials = settings.get(SgMirrorOption.CREDENTIALS);
        // Without credentials, a manager with null name and password.
        return (credentials != null)
                ? new BasicAuthenticationManager(credentials.getUserName(), credentials.getPassword())
                : new BasicAuthenticationManager(null, null);
    }

    /**
     * SVN and add-on failures give their clean message, others their stack trace as well.
     */
    public String getErrorMessage(Throwable error) {
        return (error instanceof SVNException) ? SgTextUtil.formatErrorMessage(error.getMessage()) : SgTextUtil.formatErrorMessage(error);
    }

    private SVNRepository open(SgSettings settings) throws SVNException {
        String url = settings.get(SgMirrorOption.SVN_URL);
        // Checked before any connection is attempted.
        if (url == null) {
            throw new SgException("SVN URL is not set");
        }
        // parseURIEncoded expects a percent-encoded URL and throws SVNException on a malformed
        // one.
        SVNRepository repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(url));
        repository.setAuthenticationManager(createAuthenticationManager(settings));
        return repository;
    }
}
