// Stand-in for the translation engine: a mirror of one Git repository's master and one SVN trunk, through JGit and the svn client.
package org.tmatesoft.translator.m.d;

import com.a.a.a.c.C;
import com.a.a.a.c.aT;
import com.a.a.a.d.N;
import com.a.a.a.d.U;
import com.a.a.a.d.a;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheBuilder;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.util.FS;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.translator.b.g;
import org.tmatesoft.translator.b.n;
import org.tmatesoft.translator.b.o;
import org.tmatesoft.translator.e.i;
import org.tmatesoft.translator.i.p;
import org.tmatesoft.translator.m.aF;
import org.tmatesoft.translator.m.a_2;
import org.tmatesoft.translator.m.ae;
import org.tmatesoft.translator.m.bd;
import org.tmatesoft.translator.util.f;
import org.tmatesoft.translator.util.l;

/**
 * Mirrors an SVN trunk into the Git master branch and back, using SVNKit for repository identity
 * and logs, JGit for objects and refs, and the svn command-line client for export, checkout and
 * commit. A revision file in the area maps SVN revisions to commits: fetch appends to it as it
 * builds commits from exported trees, and push appends as it commits the first-parent history
 * through a working copy. install trims that map and master for a rebuild, or replaces a foreign
 * history when refetch allows, then fetches, restoring both if the fetch throws. Options layer the
 * hidden config over the visible one over the global one.
 */
public class b {

    static final String MASTER = "refs/heads/master";
    static final n DOMAIN = n.a(o.a("core"), null, "defaultDomain");
    private static final Set<RefUpdate.Result> UPDATED = EnumSet.of(RefUpdate.Result.NEW, RefUpdate.Result.FAST_FORWARD,
            RefUpdate.Result.FORCED, RefUpdate.Result.NO_CHANGE);

    public final c area;
    private ISVNAuthenticationManager auth;

    b(c area) {
        this.area = area;
    }

    /** The credentials for SVN. */
    public void a(ISVNAuthenticationManager auth) {
        this.auth = auth;
    }

    /** HTTP spooling: the svn client needs no setting for it. */
    public void a(boolean spooling) {
    }

    public aF W() {
        return new aF(this);
    }

    public e V() {
        return new e(this);
    }

    public h q() {
        return new h(this);
    }

    /** The mirrored branches: the trunk as master; the mirror owns the branch and tag namespaces. */
    @SneakyThrows
    public List<ae> R() {
        return Collections.singletonList(new ae(trunkPath(), U.b(MASTER), new aT(Constants.R_HEADS, Constants.R_TAGS)));
    }

    /** The config of the options the add-on sets. */
    public g a() {
        return g.a(area.hiddenConfig(), area.d());
    }

    public SVNRepository a(SVNURL url) {
        try {
            SVNRepository svn = SVNRepositoryFactory.create(url);
            svn.setAuthenticationManager(auth);
            return svn;
        } catch (SVNException e) {
            throw f.c(e, "%s", e.getMessage());
        }
    }

    /** The options: the hidden config over the visible one over the global one. */
    public Config options() throws Exception {
        FileBasedConfig config = null;
        for (File file : new File[] {g.global(), area.visibleConfig(), area.hiddenConfig()}) {
            if (file != null) {
                config = new FileBasedConfig(config, file, FS.DETECTED);
                config.load();
            }
        }
        return config;
    }

    private static String option(Config options, n key) {
        return options.getString(key.section.a(), key.subsection, key.name);
    }

    public SVNURL svnUrl(Config options) throws SVNException {
        String url = option(options, n.w);
        if (url == null) {
            throw f.c(null, "The SVN URL of %s is not configured", area.d());
        }
        return SVNURL.parseURIEncoded(url);
    }

    /** The trunk path below the URL, from the trunk binding; empty for the whole URL. */
    public String trunkPath() throws Exception {
        String binding = option(options(), n.B);
        return binding == null ? "" : new a(binding).d();
    }

    private SVNURL trunkUrl() throws Exception {
        SVNURL url = svnUrl(options());
        return trunkPath().isEmpty() ? url : url.appendPath(trunkPath(), false);
    }

    /** The mirrored URL's path below the SVN repository root that configuration recorded. */
    public String pathPrefix() throws Exception {
        String root = SVNURL.parseURIEncoded(Files.readString(area.g().toPath()).trim()).getPath();
        return svnUrl(options()).getPath().substring(root.length()).replaceAll("^/+|/+$", "");
    }

    /** The commit each SVN revision became, as the area's revision file records it. */
    public TreeMap<Long, ObjectId> revisions() throws IOException {
        TreeMap<Long, ObjectId> revisions = new TreeMap<>();
        if (area.h().isFile()) {
            for (String line : Files.readAllLines(area.h().toPath())) {
                String[] fields = line.split(" ");
                revisions.put(Long.parseLong(fields[0]), ObjectId.fromString(fields[1]));
            }
        }
        return revisions;
    }

    private void record(long revision, ObjectId commit) throws IOException {
        Files.writeString(area.h().toPath(), revision + " " + commit.name() + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    public Repository git() throws IOException {
        return new FileRepositoryBuilder().setGitDir(area.d()).setMustExist(true).build();
    }

    /**
     * Imports the trunk into master: from the rebuild revision on, or after the last recorded revision. A master
     * that does not come from this SVN repository is replaced only when refetch is set, else util.l is thrown.
     */
    public void install(a_2 canceller, boolean refetch, long rebuild) throws Exception {
        TreeMap<Long, ObjectId> revisions = revisions();
        byte[] map = area.h().isFile() ? Files.readAllBytes(area.h().toPath()) : null;
        Ref master;
        SVNRepository svn = a(trunkUrl());
        String uuid;
        SVNURL root;
        try {
            uuid = svn.getRepositoryUUID(true);
            root = svn.getRepositoryRoot(true);
        } finally {
            svn.closeSession();
        }
        try (Repository git = git()) {
            master = git.exactRef(MASTER);
            boolean reset = rebuild >= 0 && !revisions.tailMap(rebuild).isEmpty();
            String oldUuid = area.x().isFile() ? Files.readString(area.x().toPath()).trim() : uuid;
            if (revisions.isEmpty() ? master != null : !oldUuid.equals(uuid)) {
                if (!refetch) {
                    throw new l("The history of " + MASTER + " does not come from " + root + " and has to be fetched again");
                }
                revisions.clear();
                reset = true;
            }
            revisions.tailMap(rebuild >= 0 ? rebuild : Long.MAX_VALUE).clear();
            if (reset) {
                Files.write(area.h().toPath(), revisions.entrySet().stream()
                        .map(entry -> entry.getKey() + " " + entry.getValue().name()).collect(Collectors.toList()));
                setMaster(git, revisions.isEmpty() ? null : revisions.lastEntry().getValue());
            }
        }
        Files.writeString(area.g().toPath(), root.toString());
        try {
            fetch(canceller, null, null);
        } catch (Exception e) {
            // Cancelled or failed: master and the revision map go back to where they were, in step.
            if (map == null) {
                Files.deleteIfExists(area.h().toPath());
            } else {
                Files.write(area.h().toPath(), map);
            }
            try (Repository git = git()) {
                setMaster(git, master == null ? null : master.getObjectId());
            }
            throw e;
        }
        File visible = area.visibleConfig();
        Files.write(area.e().toPath(), visible.isFile() ? Files.readAllBytes(visible.toPath()) : new byte[0]);
    }

    /** Points master at the commit; deletes it for null. */
    private static void setMaster(Repository git, ObjectId commit) throws IOException {
        RefUpdate update = git.updateRef(MASTER);
        update.setForceUpdate(true);
        if (commit == null) {
            update.delete();
        } else {
            update.setNewObjectId(commit);
            update.forceUpdate();
        }
    }

    /** Imports the trunk revisions after the last recorded one into master; returns master's delta, or null. */
    i fetch(a_2 canceller, org.tmatesoft.translator.i.a listener, Map<?, ?> authorsMapping) throws Exception {
        Config options = options();
        TreeMap<Long, ObjectId> revisions = revisions();
        SVNURL trunk = trunkUrl();
        SVNRepository svn = a(trunk);
        List<SVNLogEntry> entries = new ArrayList<>();
        String uuid;
        try {
            long head = svn.getLatestRevision();
            long from = revisions.isEmpty() ? options.getLong(n.F.section.a(), null, n.F.name, 1) : revisions.lastKey() + 1;
            uuid = svn.getRepositoryUUID(true);
            if (from <= head) {
                svn.log(new String[] {""}, from, head, false, true, entries::add);
            }
            if (listener != null && !entries.isEmpty()) {
                listener.onProgressRange(new org.tmatesoft.translator.i.g(from, head));
            }
        } finally {
            svn.closeSession();
        }
        Map<String, String> authors = authors(authorsMapping);
        String domain = Objects.requireNonNullElse(option(options, DOMAIN), uuid);
        File export = new File(area.A(), "export");
        try (Repository git = git(); ObjectInserter inserter = git.newObjectInserter()) {
            Ref master = git.exactRef(MASTER);
            ObjectId tip = revisions.isEmpty() ? null : revisions.lastEntry().getValue();
            for (SVNLogEntry entry : entries) {
                if (canceller != null) {
                    canceller.checkCancelled();
                }
                String revision = String.valueOf(entry.getRevision());
                C.b(export);
                svn(area.A(), "export", "-q", "--ignore-keywords", "--ignore-externals", "-r", revision, trunk + "@" + revision, export.getPath());
                DirCache index = DirCache.newInCore();
                DirCacheBuilder builder = index.builder();
                add(inserter, builder, export, "");
                builder.finish();
                String user = Objects.requireNonNullElse(entry.getAuthor(), "nobody");
                Date date = Objects.requireNonNullElseGet(entry.getDate(), Date::new);
                Matcher name = Pattern.compile("(.*?)\\s*<(.*)>").matcher(authors.getOrDefault(user, ""));
                PersonIdent author = name.matches() ? new PersonIdent(name.group(1), name.group(2), date, TimeZone.getTimeZone("UTC"))
                        : new PersonIdent(user, user + "@" + domain, date, TimeZone.getTimeZone("UTC"));
                CommitBuilder commit = new CommitBuilder();
                commit.setTreeId(index.writeTree(inserter));
                if (tip != null) {
                    commit.setParentId(tip);
                }
                commit.setAuthor(author);
                commit.setCommitter(author);
                commit.setMessage(Objects.requireNonNullElse(entry.getMessage(), ""));
                tip = inserter.insert(commit);
                inserter.flush();
                RefUpdate update = git.updateRef(MASTER);
                update.setNewObjectId(tip);
                RefUpdate.Result result = update.update();
                if (!UPDATED.contains(result)) {
                    throw f.c(null, "Failed to update %s to revision %s: %s", MASTER, revision, result);
                }
                record(entry.getRevision(), tip);
                if (listener != null) {
                    listener.onTranslation(new p(bd.a, entry.getRevision(), N.b(tip)));
                }
            }
            C.b(export);
            Files.writeString(area.x().toPath(), uuid);
            return entries.isEmpty() ? null : new i(U.b(MASTER), master != null ? N.b(master.getObjectId()) : N.a(), N.b(tip));
        }
    }

    /** SVN user to "Name &lt;email&gt;", from the authors file and then the given mapping. */
    private Map<String, String> authors(Map<?, ?> mapping) throws IOException {
        Map<String, String> authors = new HashMap<>();
        if (area.m().isFile()) {
            for (String line : Files.readAllLines(area.m().toPath())) {
                int equals = line.indexOf('=');
                if (equals > 0 && !line.trim().startsWith("#")) {
                    authors.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
                }
            }
        }
        if (mapping != null) {
            mapping.forEach((user, ident) -> authors.put(String.valueOf(user), String.valueOf(ident)));
        }
        return authors;
    }

    private static void add(ObjectInserter inserter, DirCacheBuilder builder, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        for (File file : files != null ? files : new File[0]) {
            Path path = file.toPath();
            if (Files.isSymbolicLink(path)) {
                add(builder, prefix + file.getName(), FileMode.SYMLINK,
                        inserter.insert(Constants.OBJ_BLOB, Files.readSymbolicLink(path).toString().getBytes(StandardCharsets.UTF_8)));
            } else if (file.isDirectory()) {
                add(inserter, builder, file, prefix + file.getName() + "/");
            } else {
                add(builder, prefix + file.getName(), file.canExecute() ? FileMode.EXECUTABLE_FILE : FileMode.REGULAR_FILE,
                        inserter.insert(Constants.OBJ_BLOB, Files.readAllBytes(path)));
            }
        }
    }

    private static void add(DirCacheBuilder builder, String path, FileMode mode, ObjectId blob) {
        DirCacheEntry entry = new DirCacheEntry(path);
        entry.setFileMode(mode);
        entry.setObjectId(blob);
        builder.add(entry);
    }

    /**
     * Commits to the trunk, through a working copy, each commit up to the delta's new end (first parents) that
     * has no revision yet; they must follow the last recorded revision. Returns whether any was sent.
     */
    boolean push(i delta, a_2 canceller, org.tmatesoft.translator.i.a listener) throws Exception {
        TreeMap<Long, ObjectId> revisions = revisions();
        Set<ObjectId> sent = new HashSet<>(revisions.values());
        List<RevCommit> commits = new ArrayList<>();
        try (Repository git = git(); RevWalk walk = new RevWalk(git)) {
            RevCommit base = walk.parseCommit(delta.c().toObjectId());
            while (base != null && !sent.contains(base)) {
                commits.add(0, base);
                base = base.getParentCount() > 0 ? walk.parseCommit(base.getParent(0)) : null;
            }
            if (commits.isEmpty()) {
                return false;
            }
            long last = revisions.isEmpty() ? -1 : revisions.lastKey();
            if (!Objects.equals(base, revisions.isEmpty() ? null : revisions.lastEntry().getValue())) {
                throw f.c(null, "Failed to push some refs to Subversion repository because they are out of date: %s does not build on revision %s",
                        delta.a(), last);
            }
            String revision = last < 0 ? "HEAD" : String.valueOf(last);
            File wc = new File(area.A(), "wc");
            C.b(wc);
            area.A().mkdirs();
            svn(area.A(), "checkout", "-q", "-r", revision, trunkUrl() + "@" + revision, wc.getPath());
            for (RevCommit commit : commits) {
                if (canceller != null) {
                    canceller.checkCancelled();
                }
                for (File file : wc.listFiles((dir, name) -> !name.equals(".svn"))) {
                    C.b(file);
                }
                TreeWalk tree = new TreeWalk(git);
                tree.addTree(commit.getTree());
                tree.setRecursive(true);
                while (tree.next()) {
                    Path path = new File(wc, tree.getPathString()).toPath();
                    FileMode mode = tree.getFileMode(0);
                    Files.createDirectories(path.getParent());
                    byte[] content = git.open(tree.getObjectId(0)).getBytes();
                    if (mode == FileMode.SYMLINK) {
                        Files.createSymbolicLink(path, Paths.get(new String(content, StandardCharsets.UTF_8)));
                    } else if (mode == FileMode.REGULAR_FILE || mode == FileMode.EXECUTABLE_FILE) {
                        Files.write(path, content);
                        path.toFile().setExecutable(mode == FileMode.EXECUTABLE_FILE);
                    }
                }
                svn(wc, "add", "-q", "--force", "--no-ignore", ".");
                List<String> missing = Arrays.stream(svn(wc, "status").split("\n"))
                        .filter(line -> line.startsWith("!")).map(line -> line.substring(8)).collect(Collectors.toList());
                if (!missing.isEmpty()) {
                    missing.addAll(0, Arrays.asList("rm", "-q"));
                    svn(wc, missing.toArray(new String[0]));
                }
                File message = new File(area.A(), "message");
                Files.writeString(message.toPath(), commit.getFullMessage());
                String output;
                try {
                    output = svn(wc, "commit", "--encoding", "UTF-8", "-F", message.getPath());
                } catch (f e) {
                    if (e.getMessage().contains("out of date")) {
                        throw f.c(e, "Failed to push some refs to Subversion repository because they are out of date:%n%s", e.getMessage());
                    }
                    throw e;
                }
                Matcher committed = Pattern.compile("Committed revision (\\d+)\\.").matcher(output);
                if (committed.find()) {
                    long newRevision = Long.parseLong(committed.group(1));
                    record(newRevision, commit);
                    svn(wc, "update", "-q", "-r", committed.group(1));
                    listener.onTranslation(new p(bd.b, newRevision, N.b(commit)));
                }
            }
            C.b(wc);
            return true;
        }
    }

    /** Runs the svn client with the credentials, without a shell; fails with its output. */
    private String svn(File dir, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(Arrays.asList("svn", "--non-interactive", "--no-auth-cache",
                "--config-dir", new File(Objects.requireNonNullElse(org.tmatesoft.translator.util.p.usr(), area.A()), "svn").getPath()));
        if (auth != null && auth.getUserName() != null && !auth.getUserName().isEmpty()) {
            command.addAll(Arrays.asList("--username", auth.getUserName()));
        }
        if (auth != null && auth.getPassword() != null && auth.getPassword().length > 0) {
            command.addAll(Arrays.asList("--password", new String(auth.getPassword())));
        }
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
        builder.environment().put("LC_ALL", "C.UTF-8");
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw f.c(null, "%s", output.trim());
        }
        return output;
    }
}
