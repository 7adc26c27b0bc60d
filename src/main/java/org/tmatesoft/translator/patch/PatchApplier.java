/*
 * Applies an SVN patch to a translated Git repository and records the result as a commit on a new
 * ref. Factory methods open the repository, load its configuration and require exactly one SVN
 * entry. Callers may adjust the setters and then call apply(), which checks the target ref and the
 * set of touched branches before applyChanges walks the patch tree depth-first. At each branch
 * node a PatchSession opens on a resolved base revision, and every patched node below it goes
 * through a temporary SVN working copy. When the walk leaves that branch node, conflicts are
 * reported or a commit is built. The session, revision info, ref indexes and SVN root are fetched
 * lazily and cached in fields; only the session is closed when apply() ends.
 */
package org.tmatesoft.translator.patch;

import com.gitsvn.engine.core.errors.PathResolutionException;
import com.gitsvn.engine.core.errors.RepositoryException;
import com.gitsvn.engine.core.model.Branch;
import com.gitsvn.engine.core.model.ObjectWriter;
import com.gitsvn.engine.core.model.Ref;
import com.gitsvn.engine.core.model.RefChange;
import com.gitsvn.engine.core.model.RefName;
import com.gitsvn.engine.core.model.RepositorySession;
import com.gitsvn.engine.core.model.RevisionObject;
import com.gitsvn.engine.core.model.SvnUrl;
import com.gitsvn.engine.core.repository.BranchRef;
import com.gitsvn.engine.core.repository.RefIndex;
import com.gitsvn.engine.core.repository.RepositoryConfig;
import com.gitsvn.engine.core.repository.RepositoryFacade;
import com.gitsvn.engine.core.repository.RepositoryPaths;
import com.gitsvn.engine.core.repository.RevisionInfo;
import com.gitsvn.engine.core.repository.Urls;
import com.gitsvn.engine.core.repository.session.PatchSession;
import com.gitsvn.engine.core.repository.session.PropertyFilter;
import com.gitsvn.engine.core.repository.tree.RefTreeBuilder;
import com.gitsvn.engine.core.repository.tree.WorkingTree;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.TimeZone;

import lombok.SneakyThrows;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.util.SVNURLUtil;
import org.tmatesoft.svn.core.internal.wc.SVNFileListUtil;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.internal.wc.patch.SVNPatchTargetInfo;
import org.tmatesoft.svn.core.internal.wc2.ng.SvnDiffCallback;
import org.tmatesoft.svn.core.internal.wc2.patch.SvnPatch;
import org.tmatesoft.svn.core.internal.wc2.patch.SvnPatchTarget;
import org.tmatesoft.svn.core.io.ISVNTunnelProvider;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc2.ISvnPatchHandler;
import org.tmatesoft.translator.command.ConfigSource;
import org.tmatesoft.translator.command.EnableSyncCommand;
import org.tmatesoft.translator.commit.CancelPolicy;
import org.tmatesoft.translator.commit.PersonIdents;
import org.tmatesoft.translator.commit.RefIndexes;
import org.tmatesoft.translator.commit.RepositoryContext;
import org.tmatesoft.translator.commit.RepositoryLocator;
import org.tmatesoft.translator.commit.RepositorySettings;
import org.tmatesoft.translator.commit.SessionMode;
import org.tmatesoft.translator.commit.TranslatorOptions;
import org.tmatesoft.translator.commit.TranslatorRepository;
import org.tmatesoft.translator.commit.access.RepositoryAccess;
import org.tmatesoft.translator.commit.config.RepositoryOptions;
import org.tmatesoft.translator.commit.mirror.LocalMirrorRepository;
import org.tmatesoft.translator.config.ConfigFile;
import org.tmatesoft.translator.config.ConfigurationFactory;
import org.tmatesoft.translator.config.RepositoryConfiguration;
import org.tmatesoft.translator.config.SvnRepoEntry;
import org.tmatesoft.translator.eol.EolStyle;
import org.tmatesoft.translator.sync.Synchronizer;
import org.tmatesoft.translator.text.CommandLine;
import org.tmatesoft.translator.util.Environment;
import org.tmatesoft.translator.util.Errors;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * The cached revision info, ref indexes and repository root stay in their fields after apply()
 * returns. A second apply() therefore reuses them and only opens a fresh session.
 */
public class PatchApplier {

    /**
     * Commit message used when setCommitMessage was never called or was given null.
     */
    public static final String PATCH_APPLIED_MESSAGE = "Patch applied.";
    /**
     * Suggested in the error raised for copied or moved nodes, because the walk rejects those
     * operations.
     */
    public static final String SHOW_COPIES_AS_ADDS_COMMAND = "svn diff --git --show-copies-as-adds";

    /**
     * Caller-supplied root, or null. When null, getCachedRepositoryRoot fetches the root from the
     * server on first use and stores it here.
     */
    @Nullable
    private SvnUrl repositoryRoot;
    /**
     * BASE means no sync and the latest translated revision as base. HEAD means always sync, then
     * the latest revision. A number means sync only if translation is behind it, and that number
     * is the base.
     */
    private final SVNRevision revision;
    @NotNull
    private final RefName repositoryRef;
    @NotNull
    private final RepositoryContext context;

    /**
     * Null selects PATCH_APPLIED_MESSAGE.
     */
    private String commitMessage;
    /**
     * Null selects PersonIdents.getDefault(). Otherwise buildPersonIdent reads it either as a
     * mapped name or as a "name <email>" literal.
     */
    private String authorName;
    /**
     * Interpreted in the same way as authorName, but for the committer identity.
     */
    private String committerName;
    @NotNull
    private List extraProperties;
    @NotNull
    private PatchListener listener;
    @NotNull
    private EolStyle eolStyle;
    @NotNull
    private CancelPolicy cancelPolicy;

    private RefIndex baseRefIndex;
    private RefIndex headRefIndex;
    /**
     * Opened on demand by getSession and closed and cleared by releaseSession when apply()
     * finishes.
     */
    private RepositorySession session;
    private RevisionInfo revisionInfo;
    /**
     * When true, rejected hunks in a branch raise an error after onConflicts. When false, the
     * conflicts are only reported and that branch gets no commit.
     */
    private boolean failOnConflict;
    /**
     * Defaults to false. The server root is compared only when this is true and a root URL was
     * also supplied.
     */
    private boolean checkRoot;

    public static PatchApplier create(@Nullable SvnUrl rootUrl,
                                      @NotNull SVNRevision revision,
                                      @NotNull RefName ref,
                                      @NotNull File path,
                                      @NotNull Environment environment,
                                      @NotNull TranslatorOptions options) throws TranslatorException {
        // The options are set on the repository before createForRepository reads its settings and
        // configuration.
        final TranslatorRepository translatorRepository = RepositoryLocator.locate(path).open(environment);
        translatorRepository.setOptions(options);

        return createForRepository(rootUrl, revision, ref, translatorRepository);
    }

    private static PatchApplier createForRepository(@Nullable SvnUrl rootUrl,
                                                    @NotNull SVNRevision revision,
                                                    @NotNull RefName ref,
                                                    @NotNull TranslatorRepository translatorRepository) throws TranslatorException {
        // The repository is accepted if either flag is set; it is rejected only when both are
        // false.
        if (!translatorRepository.isSubGit() && !translatorRepository.isConfigured()) {
            throw Errors.error("'%s' is not a SubGit configured repository.", translatorRepository.getDirectory());
        }
        // Local mirror repositories are refused before any configuration is loaded.
        if (translatorRepository instanceof LocalMirrorRepository) {
            throw Errors.error("Patch applying is not supported for local mirror mode.");
        }

        RepositorySettings settings = translatorRepository.getSettings();

        // Falls back to the alternate config file when the primary one is not a regular file. If
        // neither is a regular file, creation fails.
        File configFile = settings.getConfigFile();
        if (!configFile.isFile()) {
            configFile = settings.getAlternateConfigFile();
        }

        if (!configFile.isFile()) {
            throw Errors.error("Cannot find config file for repository at '%s'.", translatorRepository.getDirectory());
        }

        // The config file is loaded relative to the repository directory and then turned into a
        // RepositoryConfiguration.
        RepositoryOptions repositoryOptions =
                new RepositoryOptions(settings, ConfigFile.load(configFile, translatorRepository.getDirectory()));
        RepositoryConfiguration repositoryConfiguration = ConfigurationFactory.create(repositoryOptions);
        return createForConfiguration(rootUrl, revision, ref, translatorRepository, repositoryConfiguration);
    }

    private static PatchApplier createForConfiguration(@Nullable SvnUrl rootUrl,
                                                       @NotNull SVNRevision revision,
                                                       @NotNull RefName ref,
                                                       @NotNull TranslatorRepository translatorRepository,
                                                       @NotNull RepositoryConfiguration configuration) throws TranslatorException {
        Set<SvnRepoEntry> entries = configuration.getEntries();
        // Exactly one SVN entry is required. That single entry is bound into the RepositoryContext
        // used for every later lookup.
        if (entries.size() != 1) {
            throw Errors.error("Patch applying is not supported for repositories with multiple SVN URL specified.");
        }
        SvnRepoEntry entry = entries.iterator().next();
        RepositoryContext context = new RepositoryContext(translatorRepository, configuration, entry);

        return new PatchApplier(context, rootUrl, revision, ref);
    }

    private PatchApplier(@NotNull RepositoryContext context,
                         @Nullable SvnUrl repositoryRoot,
                         @NotNull SVNRevision revision,
                         @NotNull RefName repositoryRef) {
        // Until a setter changes them, these defaults apply: no listener callbacks, no extra
        // properties, default EOL style and a policy that never cancels.
        this.context = context;
        this.repositoryRoot = repositoryRoot;
        this.revision = revision;
        this.repositoryRef = repositoryRef;
        this.listener = PatchListener.NONE;
        this.extraProperties = Collections.emptyList();
        this.eolStyle = EolStyle.DEFAULT;
        this.cancelPolicy = CancelPolicy.NEVER;
    }

    public void setCommitMessage(@Nullable String commitMessage) {
        this.commitMessage = commitMessage;
    }

    public void setAuthorName(@Nullable String authorName) {
        this.authorName = authorName;
    }

    public void setCommitterName(@Nullable String committerName) {
        this.committerName = committerName;
    }

    public void setExtraProperties(@NotNull List extraProperties) {
        this.extraProperties = extraProperties;
    }

    public void setFailOnConflict(boolean failOnConflict) {
        this.failOnConflict = failOnConflict;
    }

    public void setCheckRoot(boolean checkRoot) {
        this.checkRoot = checkRoot;
    }

    public void setListener(@NotNull PatchListener listener) {
        this.listener = listener;
    }

    public void setEolStyle(@NotNull EolStyle eolStyle) {
        this.eolStyle = eolStyle;
    }

    public void setCancelPolicy(@NotNull CancelPolicy cancelPolicy) {
        this.cancelPolicy = cancelPolicy;
    }

    /**
     * Safe to call repeatedly. Clearing the field lets a later getSession open a new session.
     */
    private void releaseSession() {
        if (session != null) {
            session.close();
            session = null;
        }
    }

    @SneakyThrows
    public void apply(@NotNull PatchSource patchSource) {
        cancelPolicy.checkCancelled();
        try {
            // A root mismatch aborts before any branch matching or ref checks.
            if (this.repositoryRoot != null && checkRoot) {
                final SvnUrl svnUrl = fetchRepositoryRoot();
                if (!this.repositoryRoot.equals(svnUrl)) {
                    throw Errors.error("Wrong SVN repository root specified, the correct repository root for '%s' is '%s'.",
                            context.getName(), svnUrl);
                }
            }

            // Zero branches means the patch touches nothing under the configured URL, so apply
            // returns without touching the repository. More than one is refused because every
            // branch section commits to the same repositoryRef.
            Collection branches = findMatchingEntries(patchSource);
            if (branches.size() == 0) {
                return; // nothing interesting for us, leave quietly
            } else if (branches.size() > 1) {
                StringBuilder branchesNames = new StringBuilder();
                Iterator iterator = branches.iterator();
                while (iterator.hasNext()) {
                    Branch branch = (Branch) iterator.next();
                    branchesNames.append('\t').append(branch.getName()).append('\n');
                }
                throw Errors.error("Cannot apply patch to\n\t%s :\nit changes more than one branch:\n%s",
                        context.getName(), branchesNames.toString());
            }

            // The ref is validated only once the patch is known to touch exactly one branch.
            checkReference(repositoryRef);

            applyChanges(patchSource);
        } catch (RepositoryException e) {
            throw TranslatorException.wrap(e);
        } finally {
            // Runs on every exit, including the quiet return and any thrown error, so no session
            // stays open.
            releaseSession();
        }
    }

    /**
     * Refuses a target ref in three cases: it already exists, a translation ref index maps it, or
     * its name uses a reserved namespace.
     */
    @SneakyThrows
    private void checkReference(RefName ref) {
        if (getSession().getRepository().findRef(ref, true) != null) {
            throw Errors.error("Cannot apply patch to\n\t%s :\nreference '%s' already exists in the repository.", context.getName(), ref);
        }

        // A name that the base or secondary index recognises is refused, so the patch commit
        // cannot be mistaken for translated history.
        final RefIndexes options = context.getOptions().getRefIndexes();
        final Ref foundRef = getSession().getRepository().getRefs().find(ref);
        if (options.getBase().findRef(foundRef) != null || options.getSecondary().findRef(foundRef) != null) {
            throw Errors.error("Cannot apply patch to\n\t%s :\nreference '%s' may interfere %s operations because of its name.",
                    context.getName(), ref, ProductInfo.get().getName());
        }

        // The test runs on the full ref name. For example, "refs/svn/x" is refused, while
        // "refs/svnx" passes because the prefix includes the slash.
        for (String prefix : new String[] {"refs/subgit/", "refs/svn/"}) {
            if (ref.getName().startsWith(prefix)) {
                throw Errors.error("Cannot apply patch to\n\t%s :\nreference name shouldn't start with '%s'.", context.getName(), prefix);
            }
        }
    }

    /**
     * Computes the configured URL relative to the SVN root and asks the patch source which
     * base-index branches the patch touches under it. For example, root path "/repo" and
     * configured path "/repo/proj" give the prefix "proj".
     */
    @SneakyThrows
    private Collection findMatchingEntries(@NotNull PatchSource patchSource) {
        final SvnUrl svnUrl = getRepositoryRootUrl();
        // A configured URL outside the root gives an empty result, which makes apply() return
        // quietly.
        if (!SVNURLUtil.isAncestor(getCachedRepositoryRoot().getPath(), svnUrl.getPath())) {
            return Collections.emptyList();
        }

        try {
            final String prefix = RepositoryPaths.relativize(getCachedRepositoryRoot(), svnUrl);
            return patchSource.matchRefs(getBaseRefIndex(), prefix);
        } catch (PathResolutionException e) {
            // should never happen
            throw TranslatorException.wrap(e);
        }
    }

    @SneakyThrows
    private void applyChanges(@NotNull PatchSource patchSource) {
        cancelPolicy.checkCancelled();

        File workingCopyDirectory = null;
        File temporaryDirectory = null;
        try {
            RepositoryFacade repository = getSession().getRepository();
            final RevisionInfo revInfo = getRevisionInfo();
            // The filter combines the configured include and exclude lists with the skip list from
            // buildPropertyFilter.
            final PropertyFilter filter = buildPropertyFilter(repository, revInfo);

            repository.getRefs();

            // Sync runs before any tree is read, so the base revision chosen later already exists
            // in the translated history.
            ensureSynced(repository, revInfo);

            // The preserve flags are read once and passed to every PatchSession created during the
            // walk.
            final RepositoryConfig config = repository.getConfig();
            final boolean preserveEol = config.isPreserveEol();
            boolean preserveExecutable = config.isPreserveExecutable();
            boolean preserveIgnores = config.isPreserveIgnores();
            boolean preserveExternals = config.isPreserveExternals();

            PatchNode rootNode = patchSource.getRoot();

            final SvnUrl fullPatchedRootUrl = getRepositoryRootUrl();
            // This holds because apply() only reaches this point when findMatchingEntries passed
            // the same ancestor test.
            assert SVNURLUtil.isAncestor(getCachedRepositoryRoot().getPath(), fullPatchedRootUrl.getPath());

            // Same prefix as in findMatchingEntries. It maps patch node paths to
            // repository-relative paths for branch lookup.
            final String nodePathPrefix = RepositoryPaths.relativize(getCachedRepositoryRoot(), fullPatchedRootUrl);
            final RefIndex head = getHeadRefIndex();

            // Per-branch state. patchSession and currentBranch are non-null only between a branch
            // node's down visit and its up visit.
            PatchSession patchSession = null;
            Branch currentBranch = null;
            long baseRevision = -1;

            final ISvnPatchHandler patchHandler = createPatchHandler();

            // Two unique directories are created under the JVM temp directory: a scratch directory
            // and a working copy inside it, where the SVN patch code writes files.
            final String tmpDir = System.getProperty("java.io.tmpdir");
            try {
                temporaryDirectory = SVNFileUtil.createUniqueDir(new File(tmpDir), "patch", "tmp", false);
                workingCopyDirectory = SVNFileUtil.createUniqueDir(temporaryDirectory, "patch", "wc", false);
            } catch (SVNException e) {
                throw TranslatorException.wrap(e);
            }

            // rejected lists patched node paths with rejects in the current branch and is cleared
            // at each branch start. rejectedNodes is handed to every applyPatch call and collects
            // target info across the whole walk.
            final List rejected = new ArrayList();
            final List rejectedNodes = new ArrayList();
            PatchTargetCollector collector = new PatchTargetCollector(repository, workingCopyDirectory, temporaryDirectory);

            // Holds changed nodes that were recorded instead of entered, so their up visit skips
            // leave().
            final List notEnteredNodes = new ArrayList();

            cancelPolicy.checkCancelled();
            listener.onStart(context);
            // each node is pushed twice: the first pop handles it on the way down,
            // the second one on the way back up
            Stack stack = new Stack();
            // The root gets the same pair of pushes as every child, so its up visit is the last
            // pop and empties the stack.
            stack.push(rootNode);
            stack.push(rootNode);
            while (stack.size() > 0) {
                cancelPolicy.checkCancelled();

                PatchNode currentNode = (PatchNode) stack.pop();

                // Nodes outside the configured prefix get a null relative path, so they can never
                // start a branch section.
                final String relativeNodePath = RepositoryPaths.matches(currentNode.getPath(), nodePathPrefix, false) ?
                        RepositoryPaths.resolve(nodePathPrefix, currentNode.getPath()) : null;
                final Branch branch = relativeNodePath == null ? null : head.findBranch(relativeNodePath);

                // The check uses identity. Right after the first copy is popped, the second copy
                // is still on top, which marks a down visit. Children are pushed above it
                // afterwards, so when the second copy is popped, a different node or nothing lies
                // beneath.
                if (stack.size() == 0 || stack.peek() != currentNode) {
                    // post-order back up
                    if (branch != null) {
                        assert patchSession != null;
                        assert branch.equals(currentBranch);

                        if (rejected.size() > 0) {
                            listener.onConflicts(context, rejected);
                            if (failOnConflict) {
                                throw Errors.error("Conflicts happened while applying patch to repostiory '%s'",
                                        context.getRepository().getDirectory());
                            }
                        } else {
                            // A null tree id from the session is replaced by a tree that
                            // RefTreeBuilder builds from the repository.
                            RevisionObject baseTree = patchSession.getTree().getTreeId();
                            if (baseTree == null) {
                                baseTree = new RefTreeBuilder().build(repository);
                            }

                            cancelPolicy.checkCancelled();
                            // createCommit returns null when the patched tree equals the base
                            // commit's tree, which is reported as no changes.
                            final RevisionObject commit = createCommit(repository, revInfo, repositoryRef, currentBranch, baseRevision, baseTree);
                            if (commit == null) {
                                listener.onNoChanges(context);
                            } else {
                                listener.onCommit(context, repositoryRef, commit);
                            }
                        }

                        // The session is disposed after either conflict reporting or a commit.
                        // Clearing currentBranch means later nodes are ignored until another
                        // branch node starts a section.
                        patchSession.dispose();
                        patchSession = null;

                        currentBranch = null;
                        continue;
                    }

                    if (currentBranch != null) {
                        // Inside a skipped subtree, every down visit called enterSkipped, so each
                        // up visit calls leaveSkipped to undo it one level at a time.
                        if (filter.isSkipping()) {
                            filter.leaveSkipped();
                            continue;
                        }

                        // A node is recorded on the way down when it had changes and enter() was
                        // not called, so leave() is skipped here to keep enter and leave paired.
                        if (notEnteredNodes.remove(currentNode)) {
                            continue;
                        }

                        patchSession.leave();
                    }

                    // Nodes outside any branch section changed nothing on the way down, so they
                    // need no undo here.
                    continue;
                }

                // Children go on the stack above the current node's remaining copy, so the whole
                // subtree finishes before this node's up visit. The last child pushed is the first
                // one visited.
                final Collection children = currentNode.getChildren();
                for (Iterator it = children.iterator(); it.hasNext();) {
                    PatchNode child = (PatchNode) it.next();
                    stack.add(child);
                    stack.add(child);
                }

                // Nodes that are neither branch roots nor inside a section fall through both
                // branches and only have their children pushed.
                if (branch != null) {
                    // new branch section starts
                    currentBranch = branch;

                    cancelPolicy.checkCancelled();

                    patchSession = new PatchSession(repository, revInfo, filter, preserveEol, preserveExecutable, preserveIgnores, preserveExternals);
                    patchSession.setTracking(false);

                    // A requested revision of 41, for example, starts the session at base 41 with
                    // the new revision numbered 42, on the same branch as both source and target.
                    baseRevision = resolveRevision(repository, revInfo, currentBranch, revision);
                    patchSession.start(currentBranch, baseRevision + 1, currentBranch, baseRevision);

                    SvnPatch patch = currentNode.getPatch();

                    // Rejections are tracked per branch, so a new section starts with an empty
                    // list.
                    rejected.clear();

                    cancelPolicy.checkCancelled();
                    final RefChange change = patchSession.getTree().getChange();
                    // The branch root itself is never marked as ignored. The collector is reset
                    // with an empty translated path, which stands for the branch root.
                    collector.setIgnored(false);
                    collector.reset(patchSession.getTree(), change, "", currentNode.getPath());
                    applyEntry(patchSource, workingCopyDirectory, temporaryDirectory, patchHandler, rejectedNodes, collector, relativeNodePath, currentNode.getPath(), patch, rejected);
                } else if (currentBranch != null) {
                    // Converts the repository-relative node path into the path inside the current
                    // branch. The filter checks below use this converted path.
                    final String translatedPath = currentBranch.getPath(relativeNodePath);
                    final String name = currentNode.getName();

                    // The tree cursor moves to the child first, so getChange describes this node
                    // and not its parent.
                    patchSession.getTree().moveTo(name);
                    final RefChange change = patchSession.getTree().getChange();

                    // Added and Deleted always count as changes. For an existing entry, Modified
                    // or Unchanged counts only if its recorded state is changed. For a new entry,
                    // it counts only if the node has no children and at least one hunk.
                    boolean hasChanges = false;
                    SvnPatch patch = currentNode.getPatch();
                    if (patch == null) {
                        hasChanges = false;
                    } else {
                        switch (patch.getOperation()) {
                            case Added:
                            case Deleted:
                                hasChanges = true;
                                break;
                            case Unchanged:
                            case Modified:
                                if (!change.isNew()) {
                                    hasChanges = change.getState().isChanged();
                                    break;
                                }

                                // a node with children carries no changes of its own
                                if (children.size() > 0) {
                                    hasChanges = false;
                                    break;
                                }

                                final List hunks = patch.getHunks();
                                hasChanges = (hunks != null && hunks.size() > 0);
                                break;
                            case Copied:
                            case Moved:
                                throw Errors.error("Unsupported patch format: moves and copies are not supported.\nTry to re-generate SVN patch with\n\t%s\ncommand.",
                                        SHOW_COPIES_AS_ADDS_COMMAND);
                            default:
                                throw TranslatorException.create("Unsupported patch operation: %s", patch.getOperation());
                        }
                    }

                    // Once a subtree is skipped, every descendant only deepens the skip. The
                    // continue also bypasses applyEntry, so no patch under it is applied.
                    if (filter.isSkipping()) {
                        filter.enterSkipped();
                        continue;
                    } else if (filter.excludes(currentBranch, translatedPath, hasChanges)) {
                        // skip filtered entries
                        filter.enterSkipped();
                        continue;
                    } else {
                        final WorkingTree tree = patchSession.getTree();

                        // A changed node is recorded instead of entered. An unchanged one is
                        // entered, so the up visit's leave() pairs with this enter().
                        if (hasChanges) {
                            notEnteredNodes.add(currentNode);
                        } else {
                            patchSession.enter(name);
                        }

                        // A deletion of an ignored path is neither collected nor applied. The node
                        // recorded above still has leave() skipped on the way up.
                        if (patch != null && hasChanges && patch.getOperation() == SvnDiffCallback.OperationKind.Deleted) {
                            if (filter.ignores(currentBranch, translatedPath, false)) {
                                continue;
                            }
                        }

                        // Only unchanged nodes can be marked as ignored for the collector. A
                        // changed node is collected even under an ignore rule.
                        collector.setIgnored(!hasChanges && filter.ignores(currentBranch, translatedPath, false));
                        collector.reset(tree, change, translatedPath, currentNode.getPath());
                    }

                    // Nodes without a patch return from applyEntry at once. Only the cursor and
                    // filter bookkeeping above applies to them.
                    applyEntry(patchSource, workingCopyDirectory, temporaryDirectory, patchHandler, rejectedNodes, collector, relativeNodePath, currentNode.getPath(), patch, rejected);
                }
            }
            // Because the list is cleared at each branch start, onFinish receives only the
            // rejections of the last branch section.
            listener.onFinish(context, rejected);
        } catch (RepositoryException e) {
            throw TranslatorException.wrap(e);
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        } finally {
            // deleteAll runs on both paths, so each run cleans up its own unique directories.
            if (temporaryDirectory != null) {
                SVNFileUtil.deleteAll(temporaryDirectory, true);
            }
            if (workingCopyDirectory != null) {
                SVNFileUtil.deleteAll(workingCopyDirectory, true);
            }
        }
    }

    @SneakyThrows
    private void ensureSynced(RepositoryFacade repository, RevisionInfo revInfo) {
        cancelPolicy.checkCancelled();

        boolean performSync = false;
        long revision = -1;

        // BASE and HEAD are compared by identity with the SVNRevision constants. Any other value
        // is treated as a concrete revision number.
        if (this.revision == SVNRevision.BASE) {
            performSync = false; // assume everything is up-to-date
        } else if (this.revision == SVNRevision.HEAD) {
            performSync = true; // always perform sync
        } else {
            assert SVNRevision.isValidRevisionNumber(this.revision.getNumber());

            // For example, latest 40 and requested 45 triggers a sync, while latest 50 and
            // requested 45 does not. A latest value of zero or below always triggers a sync.
            revision = revInfo.getLatestRevision();
            if (revision <= 0 || revision < this.revision.getNumber()) {
                performSync = true;
            }
        }

        if (performSync) {
            cancelPolicy.checkCancelled();
            // For HEAD no latest revision was read, so the listener receives -1 as the current
            // revision.
            listener.onSync(context, revision, this.revision.getNumber());

            // Sync needs the primary config file. The alternate file accepted at creation is not
            // enough here.
            if (!this.context.getRepository().getSettings().getConfigFile().isFile()) {
                throw disabledError(this.context.getRepository().getDirectory());
            }

            // Synchronizes only this context's single SVN entry, using the configured EOL style.
            Synchronizer.create(
                    this.context.getRepository().getDirectory(),
                    this.context.getEntry(), ConfigSource.DEFAULT.get()).run(eolStyle);
        }
    }

    @NotNull
    private TranslatorException disabledError(File repositoryPath) {
        return Errors.error("Translation is disabled for '%s' repository.\nRun\n\t%s %s %s\nto enable synchronization.",
                repositoryPath, ProductInfo.get().getCommand(), EnableSyncCommand.getInstance().getDefinition().getName(), CommandLine.quote(repositoryPath.getAbsolutePath()));
    }

    @NotNull
    private ISvnPatchHandler createPatchHandler() {
        return new ISvnPatchHandler() {
            public boolean singlePatch(File file, File file1, File file2) {
                return false;
            }
        };
    }

    @SneakyThrows
    private long resolveRevision(@NotNull RepositoryFacade repository, @NotNull RevisionInfo revInfo,
                                 @NotNull Branch branch, SVNRevision revision) {
        cancelPolicy.checkCancelled();
        if (SVNRevision.isValidRevisionNumber(revision.getNumber())) {
            return revision.getNumber();
        }

        assert revision == SVNRevision.BASE || revision == SVNRevision.HEAD;
        try {
            return revInfo.getLatestRevision();
        } catch (RepositoryException e) {
            throw TranslatorException.wrap(e);
        }
    }

    @SneakyThrows
    private void applyEntry(@NotNull PatchSource patchSource,
                            @NotNull File wcLocation,
                            @NotNull File tmpLocation,
                            @NotNull ISvnPatchHandler patchHandler,
                            @NotNull List rejectedFolders,
                            @NotNull PatchTargetCollector collector,
                            @NotNull String node,
                            @NotNull String patchedNode,
                            @Nullable SvnPatch patch,
                            @NotNull Collection rejected) {
        cancelPolicy.checkCancelled();

        if (patch != null) {
            try {
                // Both directories are emptied so that files left by the previous node cannot
                // affect this one.
                cleanDirectory(wcLocation);
                cleanDirectory(tmpLocation);

                listener.onPatchStart(context, patchedNode);

                // The collector gets the patch before applyPatch runs, so its callbacks can refer
                // to it.
                collector.setPatch(patch);
                SvnPatchTarget target =
                        SvnPatchTarget.applyPatch(patch, wcLocation, 0, rejectedFolders, collector, false, true, patchHandler);

                // Filtered targets are neither installed nor recorded. Skipped targets are
                // recorded in neither place either.
                if (!target.isFiltered()) {
                    SVNPatchTargetInfo result = new SVNPatchTargetInfo(target.getAbsPath(), target.isAdded(), target.isDeleted());
                    if (!target.isSkipped()) {
                        // Content is installed when the text changed, when the target was added,
                        // moved or deleted, and not otherwise.
                        if (target.hasTextChanges() || target.isAdded() || target.getMoveTargetAbsPath() != null || target.isDeleted()) {
                            target.installPatchedTarget(wcLocation, false, collector, rejectedFolders);
                        }

                        // Property changes are not installed on a deleted target.
                        if (target.hasPropChanges() && !target.isDeleted()) {
                            target.installPatchedPropTarget(false, collector);
                        }
                        // The list collects target info across calls and is passed to every later
                        // applyPatch and install step.
                        rejectedFolders.add(result);
                    }
                }

                // Rejects are checked even for filtered or skipped targets. Either kind, text or
                // property, marks the node as rejected.
                if (target.hadRejects() || target.hadPropRejects()) {
                    // patch failed to apply to target
                    rejected.add(patchedNode);
                    listener.onPatchRejected(context, patchedNode, target.hadRejects(), target.hadPropRejects());
                } else {
                    // The patch source marks a node as applied only when neither text nor property
                    // hunks were rejected.
                    patchSource.markApplied(patchedNode);
                    listener.onPatchApplied(context, patchedNode);
                }
            } catch (SVNException e) {
                throw TranslatorException.wrap(e);
            }
        }
    }

    /**
     * Deletes the directory's contents but keeps the directory. If listing returns null, nothing
     * is deleted.
     */
    private void cleanDirectory(@NotNull File directory) {
        File[] children = SVNFileListUtil.listFiles(directory);
        if (children != null) {
            for (File file : children) {
                SVNFileUtil.deleteAll(file, false);
            }
        }
    }

    @Nullable
    @SneakyThrows
    private RevisionObject createCommit(@NotNull RepositoryFacade repository,
                                        @NotNull RevisionInfo revInfo,
                                        @NotNull RefName reference,
                                        @NotNull Branch branch,
                                        long baseRevision,
                                        RevisionObject tree) {
        cancelPolicy.checkCancelled();

        // check for no changes
        try {
            // The branch history is searched for the commit at baseRevision. If there is none, the
            // new commit is created with no parent.
            final RevisionObject baseCommit = revInfo.getHistory(branch.getId()).getCommit(baseRevision);
            if (baseCommit != null) {
                // check tree
                final RevisionObject baseTree = repository.getTree(baseCommit);
                if (baseTree.equals(tree)) {
                    return null; // no result
                }
            }

            // This user name feeds both identity builders. It matters only when a name was set
            // through a setter.
            final String username = revInfo.getUserName(false);

            final CommitBuilder commitBuilder = new CommitBuilder();
            if (baseCommit != null) {
                commitBuilder.setParentId(baseCommit.toObjectId());
            }
            commitBuilder.setMessage(getCommitMessage());
            commitBuilder.setAuthor(getAuthorIdent(username));
            commitBuilder.setCommitter(getCommitterIdent(username));
            commitBuilder.setTreeId(tree.toObjectId());

            final RevisionObject commit = repository.insertCommit(commitBuilder);
            final Ref targetRef = repository.getRefs().find(reference);
            // The ref is looked up by name and updated with force set to true.
            ObjectWriter.updateRef(repository, targetRef, commit, true);
            return commit;
        } catch (RepositoryException e) {
            throw TranslatorException.wrap(e);
        }
    }

    @NotNull
    private String getCommitMessage() {
        return commitMessage == null ? PATCH_APPLIED_MESSAGE : commitMessage;
    }

    @NotNull
    private PersonIdent getAuthorIdent(String username) {
        // For example, a null authorName gives the default identity, while "X <Y>" gives name X
        // and email Y.
        return (authorName == null) ? PersonIdents.getDefault() : buildPersonIdent(authorName, username);
    }

    @NotNull
    private PersonIdent getCommitterIdent(String username) {
        return (committerName == null) ? PersonIdents.getDefault() : buildPersonIdent(committerName, username);
    }

    @NotNull
    private PersonIdent buildPersonIdent(@NotNull String literal, @NotNull String username) {
        final Date date = new Date();
        // A literal without "<" is resolved through the repository's identity mapping, together
        // with the user name.
        if (!literal.contains("<")) {
            return context.getPersonIdents().getPersonIdent(literal, username, date);
        }
        // For example, "<Y>" splits into "" and "Y", which gives an empty name. Text after ">"
        // becomes a third token and is ignored.
        final String[] tokens = literal.split("[<>]");
        // A literal with nothing after "<" splits into one token, which is passed as the name.
        if (tokens.length < 2) {
            return context.getPersonIdents().getPersonIdent(tokens[0], username, date);
        }

        String name = tokens[0].trim();
        String email = tokens[1].trim();
        // Uses the configured time zone if one is set, and the JVM default otherwise.
        String timeZoneId = context.getOptions().getTimeZone();
        TimeZone tz = timeZoneId == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZoneId);
        return new PersonIdent(name, email, date, tz);
    }

    @NotNull
    private PropertyFilter buildPropertyFilter(@NotNull RepositoryFacade repository, @NotNull RevisionInfo revInfo) {
        final List propertiesToSkip = new ArrayList();
        final List readOnlyProperties = repository.getConfig().getReadOnlyProperties(revInfo.getLocation());
        final List commitProperties = extraProperties;
        propertiesToSkip.addAll(readOnlyProperties);
        propertiesToSkip.addAll(commitProperties);

        return PropertyFilter.create(
                repository.getConfig().getIncludedProperties(revInfo.getLocation()),
                repository.getConfig().getExcludedProperties(revInfo.getLocation()),
                propertiesToSkip);
    }

    @NotNull
    private RefIndex getBaseRefIndex() {
        if (baseRefIndex == null) {
            baseRefIndex = context.getOptions().getRefIndexes().getBase();
        }
        return baseRefIndex;
    }

    @NotNull
    private RefIndex getHeadRefIndex() {
        if (headRefIndex == null) {
            headRefIndex = context.getOptions().getRefIndexes().getHead();
        }
        return headRefIndex;
    }

    @NotNull
    public RepositorySession getSession() {
        if (session == null) {
            RepositoryAccess repositoryAccess = resolveRepositoryAccess();
            final ISVNTunnelProvider tunnelProvider = repositoryAccess != null ? repositoryAccess.getTunnelProvider() : null;
            session = context.createSession(SessionMode.DEFAULT, tunnelProvider);
        }
        return session;
    }

    /**
     * Prefers the access already attached to the repository. Otherwise it builds one from the
     * directory, configuration, options and flags.
     */
    private RepositoryAccess resolveRepositoryAccess() {
        final TranslatorRepository repository = context.getRepository();
        final File rootDirectory = repository.getDirectory();
        final RepositoryAccess repositoryAccess = repository.getAccess();
        return repositoryAccess != null ? repositoryAccess :
                RepositoryAccess.fromRepositoryOptions(rootDirectory, context.getConfiguration(), context.getOptions(), repository.getFlags());
    }

    @NotNull
    private SvnUrl getRepositoryRootUrl() {
        return (SvnUrl) Urls.parseUrl(context.getConfiguration().getRootUrl());
    }

    @NotNull
    @SneakyThrows
    private SvnUrl fetchRepositoryRoot() {
        final RevisionInfo revisionInfo = getRevisionInfo();
        try {
            final SvnUrl repositoryRoot = revisionInfo.getRepositoryRoot(true, true);
            if (repositoryRoot == null) {
                throw TranslatorException.create("Cannot resolve SVN repository root for repository '%s'.", context.getName());
            }
            return repositoryRoot;
        } catch (RepositoryException e) {
            // should never happen
            throw TranslatorException.wrap(e);
        }
    }

    @NotNull
    private SvnUrl getCachedRepositoryRoot() {
        if (repositoryRoot == null) {
            repositoryRoot = fetchRepositoryRoot();
        }
        return repositoryRoot;
    }

    @SneakyThrows
    private RevisionInfo getRevisionInfo() {
        if (revisionInfo == null) {
            RepositoryFacade repository = getSession().getRepository();
            final Collection branches = repository.getBranches().getAll();
            if (branches.size() == 0) {
                throw disabledError(this.context.getRepository().getDirectory());
            }
            revisionInfo = repository.getRevisionInfo((BranchRef) branches.iterator().next());
        }
        return revisionInfo;
    }
}
