// Stand-in for the SVN client library: a session on one URL whose operations run the svn command-line client.
package org.tmatesoft.svn.core.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Collectors;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stax.StAXSource;

import org.tmatesoft.svn.core.ISVNCanceller;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.util.ISVNDebugLog;
import org.tmatesoft.svn.util.SVNDebugLog;
import org.tmatesoft.svn.util.SVNLogType;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Paths are relative to the location and revision -1 means HEAD. Each operation runs `svn ... --xml` and reads its
 * output entry by entry, asking the canceller after each one.
 */
public class SVNRepository {

    private final SVNURL location;
    private ISVNAuthenticationManager authenticationManager;
    private ISVNCanceller canceller;
    private SVNURL root;
    private String uuid;

    SVNRepository(SVNURL location) {
        this.location = location;
    }

    public SVNURL getLocation() {
        return location;
    }

    public void setAuthenticationManager(ISVNAuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }

    public ISVNAuthenticationManager getAuthenticationManager() {
        return authenticationManager;
    }

    public void setCanceller(ISVNCanceller canceller) {
        this.canceller = canceller;
    }

    public ISVNCanceller getCanceller() {
        return canceller;
    }

    public void testConnection() throws SVNException {
        locationInfo();
    }

    public long getLatestRevision() throws SVNException {
        return Long.parseLong(locationInfo().getAttribute("revision"));
    }

    public String getRepositoryUUID(boolean forceConnection) throws SVNException {
        if (uuid == null || forceConnection) {
            locationInfo();
        }
        return uuid;
    }

    public SVNURL getRepositoryRoot(boolean forceConnection) throws SVNException {
        if (root == null || forceConnection) {
            locationInfo();
        }
        return root;
    }

    /** Null when the path does not exist in the revision. */
    public SVNDirEntry info(String path, long revision) throws SVNException {
        SVNURL url = url(path);
        Element entry = infoEntry(url, revision);
        return entry == null ? null : dirEntry(entry, url, entry.getAttribute("path"));
    }

    public SVNNodeKind checkPath(String path, long revision) throws SVNException {
        SVNDirEntry entry = info(path, revision);
        return entry == null ? SVNNodeKind.NONE : entry.getKind();
    }

    /** Adds the directory's children to dirEntries (a new list when null) and returns it. */
    public Collection<SVNDirEntry> getDir(String path, long revision, SVNProperties properties,
                                          Collection<SVNDirEntry> dirEntries) throws SVNException {
        // The properties argument is never read or filled here, unlike SVNKit, which adds the
        // directory's properties to it when it is not null.
        Collection<SVNDirEntry> entries = dirEntries == null ? new ArrayList<>() : dirEntries;
        SVNURL url = url(path);
        run("entry", entry -> entries.add(dirEntry(entry, url.appendPath(text(entry, "name"), false), text(entry, "name"))),
                "list", "--", url + "@" + revision(revision));
        return entries;
    }

    /** Passes the revisions from startRevision to endRevision (descending when start is greater) to the handler. */
    public long log(String[] targetPaths, long startRevision, long endRevision, boolean changedPath, boolean strictNode,
                    ISVNLogEntryHandler handler) throws SVNException {
        List<String> arguments = new ArrayList<>(List.of("log", "-r", revision(startRevision) + ":" + revision(endRevision)));
        if (changedPath) {
            arguments.add("-v");
        }
        if (strictNode) {
            arguments.add("--stop-on-copy");
        }
        arguments.add("--");
        arguments.add(location + "@");
        for (String path : targetPaths == null ? new String[0] : targetPaths) {
            if (path != null && !path.isEmpty()) {
                arguments.add(path);
            }
        }
        long[] count = {0};
        run("logentry", entry -> {
            Map<String, SVNLogEntryPath> paths = new LinkedHashMap<>();
            NodeList nodes = entry.getElementsByTagName("path");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element node = (Element) nodes.item(i);
                String copyRevision = node.getAttribute("copyfrom-rev");
                paths.put(node.getTextContent(), new SVNLogEntryPath(node.getTextContent(), node.getAttribute("action").charAt(0),
                        kind(node.getAttribute("kind")), node.hasAttribute("copyfrom-path") ? node.getAttribute("copyfrom-path") : null,
                        copyRevision.isEmpty() ? -1 : Long.parseLong(copyRevision)));
            }
            handler.handleLogEntry(new SVNLogEntry(paths, Long.parseLong(entry.getAttribute("revision")), text(entry, "author"),
                    date(text(entry, "date")), text(entry, "msg")));
            count[0]++;
        }, arguments.toArray(new String[0]));
        return count[0];
    }

    /** Nothing to release: every operation waits for its svn process. */
    public void closeSession() {
    }

    private Element locationInfo() throws SVNException {
        Element entry = infoEntry(location, -1);
        if (entry == null) {
            throw new SVNException("svn: URL '" + location + "' doesn't exist");
        }
        root = SVNURL.parseURIEncoded(text(entry, "root"));
        uuid = text(entry, "uuid");
        return entry;
    }

    private Element infoEntry(SVNURL url, long revision) throws SVNException {
        Element[] result = new Element[1];
        try {
            run("entry", entry -> result[0] = entry, "info", "--", url + "@" + revision(revision));
        } catch (SVNException e) {
            // E200009: the target does not exist
            if (e instanceof SVNCancelException || !e.getMessage().contains("E200009")) {
                throw e;
            }
        }
        return result[0];
    }

    private SVNURL url(String path) {
        return location.appendPath(path, false);
    }

    private static String revision(long revision) {
        return revision < 0 ? "HEAD" : String.valueOf(revision);
    }

    private static SVNDirEntry dirEntry(Element entry, SVNURL url, String name) {
        String size = entry.hasAttribute("size") ? entry.getAttribute("size") : text(entry, "size");
        Element commit = (Element) entry.getElementsByTagName("commit").item(0);
        return new SVNDirEntry(url, name, kind(entry.getAttribute("kind")), size == null ? 0 : Long.parseLong(size),
                Long.parseLong(commit.getAttribute("revision")), date(text(entry, "date")), text(entry, "author"));
    }

    private static SVNNodeKind kind(String kind) {
        return kind.equals("dir") ? SVNNodeKind.DIR : kind.equals("file") ? SVNNodeKind.FILE : SVNNodeKind.UNKNOWN;
    }

    private static Date date(String date) {
        return date == null ? null : Date.from(Instant.parse(date));
    }

    private static String text(Element element, String tag) {
        NodeList nodes = element.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    private void checkCancelled() throws SVNCancelException {
        if (canceller != null) {
            canceller.checkCancelled();
        }
    }

    private interface EntryHandler {
        void handle(Element entry) throws SVNException;
    }

    /**
     * Runs svn with the arguments (subcommand first) and hands each element named tag of its XML output to the
     * handler. The process is destroyed when the canceller or the handler throws.
     */
    private void run(String tag, EntryHandler handler, String... arguments) throws SVNException {
        checkCancelled();
        // Unlike SVNKit, which talks to the repository itself, every operation here starts the svn
        // command-line client, so svn must be on the PATH; --no-auth-cache stops that client from
        // storing the credentials it is given.
        List<String> command = new ArrayList<>(List.of("svn", arguments[0], "--xml", "--non-interactive", "--no-auth-cache"));
        if (authenticationManager != null && authenticationManager.getUserName() != null && !authenticationManager.getUserName().isEmpty()) {
            command.addAll(List.of("--username", authenticationManager.getUserName()));
        }
        if (authenticationManager != null && authenticationManager.getPassword() != null && authenticationManager.getPassword().length > 0) {
            command.addAll(List.of("--password", new String(authenticationManager.getPassword())));
        }
        command.addAll(Arrays.asList(arguments).subList(1, arguments.length));
        ISVNDebugLog log = SVNDebugLog.getDefaultLog();
        if (log != null) {
            log.log(SVNLogType.NETWORK, "svn " + String.join(" ", arguments), Level.FINE);
        }
        Process process;
        try {
            process = new ProcessBuilder(command).start();
        } catch (IOException e) {
            throw new SVNException("Cannot run svn: " + e.getMessage(), e);
        }
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        Thread errorReader = new Thread(() -> {
            try {
                process.getErrorStream().transferTo(errors);
            } catch (IOException ignored) {
            }
        });
        errorReader.start();
        try {
            String failure = null;
            try {
                XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(process.getInputStream());
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                while (reader.hasNext()) {
                    if (reader.next() == XMLStreamConstants.START_ELEMENT && reader.getLocalName().equals(tag)) {
                        DOMResult result = new DOMResult();
                        transformer.transform(new StAXSource(reader), result);
                        handler.handle(((Document) result.getNode()).getDocumentElement());
                        checkCancelled();
                    }
                }
            } catch (XMLStreamException | TransformerException e) {
                failure = "Cannot read the output of svn " + arguments[0] + ": " + e.getMessage();
            }
            int exitCode = process.waitFor();
            errorReader.join();
            if (exitCode != 0) {
                String message = errors.toString().lines().filter(line -> line.startsWith("svn: E")).collect(Collectors.joining("\n"));
                throw new SVNException(!message.isEmpty() ? message : !errors.toString().isBlank() ? errors.toString().trim()
                        : "svn " + arguments[0] + " exited with code " + exitCode);
            }
            if (failure != null) {
                throw new SVNException(failure);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SVNCancelException();
        } finally {
            process.destroy();
        }
    }
}
