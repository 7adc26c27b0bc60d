/*
 * Sets up a repository's SVN mirror configuration from the user's settings while the mirror is in
 * the INITIAL stage. runSecurely builds a proxy repository, enforces the evaluation revision
 * limit, and fills in a configuration object with the SVN URL, default domain and layout kind. It
 * then edits a hidden and a visible configuration file, writes the authors mapping file, and saves
 * the user settings. While configuration runs, this task is also registered as the progress
 * listener, and its callbacks feed the task's progress message through a de-duplicating reporter.
 * Afterwards, postRunSecurely schedules a start or import task according to the chosen start mode.
 * On rollback, every entry of the repository area except one is removed.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import com.a.a.a.c.C;
import com.a.a.a.d.au;
import com.atlassian.bitbucket.user.EscalatedSecurityContext;

import java.io.File;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.EnumSet;

import lombok.SneakyThrows;

import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettings;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.subgit.stash.mirror.util.SgConfigOption;
import org.tmatesoft.subgit.stash.mirror.util.SgLayoutType;
import org.tmatesoft.subgit.stash.web.SgLicenseManager;
import org.tmatesoft.svn.core.ISVNCanceller;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.b.J;
import org.tmatesoft.translator.b.g;
import org.tmatesoft.translator.b.n;
import org.tmatesoft.translator.b.o;
import org.tmatesoft.translator.b.w;
import org.tmatesoft.translator.d.b;
import org.tmatesoft.translator.m.a_2;
import org.tmatesoft.translator.m.d.e;
import org.tmatesoft.translator.m.l;
import org.tmatesoft.translator.util.a;

public class SgConfigureTask extends SgRepositoryTask implements b {

    public SgConfigureTask(SgTaskScheduler scheduler, String name, SgMirrorScope scope, long time, Serializable parameters, SgMirrorService mirrorService, EscalatedSecurityContext escalatedSecurityContext) {
        super(scheduler, name, scope, time, parameters, mirrorService, escalatedSecurityContext);
    }

    @Override
    protected void runSecurely(SgSettingsSnapshot settings) {
        super.runSecurely(settings);

        SgSettingsSnapshot userSettings = getUserSettings();

        org.tmatesoft.translator.m.d.b repository = createProxyRepository(userSettings);

        // The size check runs before any configuration is written, so an oversized evaluation
        // repository leaves the files untouched.
        ensureRepositorySizeIsOk(userSettings);

        setProgressMessage("Preparing mirror configuration...", 100);

        e configuration = repository.V();
        configuration.w();
        configuration.a(0);
        configuration.a((a_2) this);
        configuration.a((b) this);
        configuration.a(org.tmatesoft.translator.a.a.b.a);

        // The SVN URL is passed on only when the user set one.
        if (userSettings.get(SgMirrorOption.SVN_URL) != null) {
            configuration.a(au.b(userSettings.get(SgMirrorOption.SVN_URL)));
        }
        configuration.a(false);
        configuration.a(1L);
        configuration.a(userSettings.get(SgMirrorOption.CORE_DEFAULT_DOMAIN));

        SgLayoutType layoutType = userSettings.get(SgMirrorOption.LAYOUT_TYPE);
        // AUTO also passes the user's trunk path, MANUAL selects "std", and DIRECTORY selects
        // "directory"; MANUAL's own branch bindings are applied later by applyUserConfiguration.
        switch (layoutType) {
            case AUTO: {
                configuration.f("auto");
                String autoTrunkPath = userSettings.get(SgMirrorOption.TRUNK_PATH);
                configuration.b(autoTrunkPath);
            } break;
            case MANUAL: {
                configuration.f("std");
            } break;
            case DIRECTORY: {
                configuration.f("directory");
            } break;
        }
        configuration.a();

        g automatedConfiguration = createUserHiddenConfig();
        automatedConfiguration.b();

        g declaredConfiguration = createUserVisibleConfig();
        declaredConfiguration.b();

        // The listed trunk, branches, tags and shelves options, plus two computed keys, are passed
        // from the visible configuration to the hidden one before the hidden options are edited
        // below.
        moveConfigOptions(declaredConfiguration, automatedConfiguration,
                n.B,
                n.C,
                n.D,
                n.E,
                w.n.b(o.c.a()),
                w.A.b(o.c.a()));

        setConfigOption(automatedConfiguration, n.am, getDaemonClasspath());

        // These options, and the three that follow, are given null values in the hidden
        // configuration.
        setConfigOption(automatedConfiguration, SgConfigOption.SVN_HTTP_SPOOLING, null);
        setConfigOption(automatedConfiguration, SgConfigOption.SVN_READ_TIMEOUT, null);
        setConfigOption(automatedConfiguration, SgConfigOption.SVN_CONNECT_TIMEOUT, null);
        setConfigOption(automatedConfiguration, SgConfigOption.SVN_FETCH_INTERVAL, null);

        setConfigOption(automatedConfiguration, n.e, null);
        setConfigOption(automatedConfiguration, n.f, null);
        setConfigOption(automatedConfiguration, n.h, null);

        deleteAuthenticationOptions(automatedConfiguration);

        // User bindings are written to the visible configuration after all hidden-configuration
        // edits and before c() is called on both.
        applyUserConfiguration(userSettings, declaredConfiguration);

        automatedConfiguration.c();
        declaredConfiguration.c();

        C.i(getRepositoryArea().A());

        documentConfig(declaredConfiguration);

        File authorsFile = getRepositoryArea().m();

        // Only non-AUTO layouts regenerate the authors mapping from SVN history with the default
        // domain; AUTO leaves the existing authors file as the input for the step below.
        if (userSettings.get(SgMirrorOption.LAYOUT_TYPE) != SgLayoutType.AUTO) {
            setProgressMessage("Generating Authors Mapping...", 100);

            generateLegacyAuthorsMapping(
                    repository.a(J.a(repository.a().a())),
                    userSettings.get(SgMirrorOption.CORE_DEFAULT_DOMAIN),
                    "UTF-8",
                    authorsFile);

            setMessage("Authors Mapping Generated");
        }

        // Runs for every layout, before the user's own authors are appended, so those appended
        // lines are not processed by this call.
        getMirrorService().getAuthorsService()
                .commentOutMatchingStashUsers(authorsFile, "UTF-8");

        String userAuthors = userSettings.get(SgMirrorOption.USER_AUTHORS);
        if (userAuthors != null) {
            appendUserAuthors(authorsFile, userAuthors);
        }

        // The user settings are stored under the USER option and saved only after all files are
        // written, so an exception earlier in this method leaves them unsaved.
        getSettingsEditor().set(userSettings, SgMirrorOption.USER);
        getSettingsEditor().save();
        setMessage(null);
    }

    @SneakyThrows
    private void appendUserAuthors(File authorsFile, String userAuthors) {
        OutputStream output = null;
        try {
            output = SVNFileUtil.openFileForWriting(authorsFile, true);

            output.write("\n".getBytes("UTF-8"));
            output.write(userAuthors.getBytes("UTF-8"));
        } finally {
            if (output != null) {
                SVNFileUtil.closeFile(output);
            }
        }
    }

    /**
     * Applies only to the MANUAL layout. Each non-null list is written after a call to g on its
     * key, and a null list leaves that key untouched.
     */
    private void applyUserConfiguration(SgSettingsSnapshot userSettings, g configuration) {
        if (userSettings.get(SgMirrorOption.LAYOUT_TYPE) != SgLayoutType.MANUAL) {
            return;
        }

        getLogger().info("Applying user branches mapping to visible configuration file");

        String trunkPath = userSettings.get(SgMirrorOption.TRUNK_BINDING);
        if (trunkPath != null) {
            configuration.g(n.B);
            configuration.b(n.B, trunkPath);
        }

        String[] shelvesPaths = userSettings.get(SgMirrorOption.SHELVES_BINDINGS);
        String[] branchesPaths = userSettings.get(SgMirrorOption.BRANCHES_BINDINGS);
        String[] tagsPaths =     userSettings.get(SgMirrorOption.TAGS_BINDINGS);
        String[] excludePaths =  userSettings.get(SgMirrorOption.EXCLUDE_PATHS);
        String[] excludeBranchesPatterns = userSettings.get(SgMirrorOption.EXCLUDE_BRANCHES);
        String[] includePaths = userSettings.get(SgMirrorOption.INCLUDE_PATHS);

        if (branchesPaths != null) {
            configuration.g(n.C);
            for (String path : branchesPaths) {
                configuration.c(n.C, path);
            }
        }

        if (tagsPaths != null) {
            configuration.g(n.D);
            for (String path : tagsPaths) {
                configuration.c(n.D, path);
            }
        }

        if (shelvesPaths != null) {
            configuration.g(n.E);
            for (String path : shelvesPaths) {
                configuration.c(n.E, path);
            }
        }

        if (excludeBranchesPatterns != null) {
            configuration.g(n.G);
            for (String pattern : excludeBranchesPatterns) {
                configuration.c(n.G, pattern);
            }
        }

        if (excludePaths != null) {
            configuration.g(n.K);
            for (String path : excludePaths) {
                configuration.c(n.K, path);
            }
        }

        if (includePaths != null) {
            configuration.g(n.J);
            for (String path : includePaths) {
                configuration.c(n.J, path);
            }
        }
    }

    @Override
    protected void postRunSecurely(SgSettingsSnapshot settings) {
        super.postRunSecurely(settings);

        SgMirrorStartType startType =
                getUserSettings().get(SgMirrorOption.START_MODE);

        // A name ending in "-rest" passes its suffix on, so for example a task named
        // "configure-rest" in MIRROR mode schedules "start-rest". Start types other than MIRROR
        // and IMPORT schedule nothing.
        String restSuffix = getName().endsWith("-rest") ? "-rest" : "";
        if (startType == SgMirrorStartType.MIRROR) {
            schedule("start" + restSuffix);
        } else if (startType == SgMirrorStartType.IMPORT) {
            schedule("start-import" + restSuffix);
        }
    }

    @SneakyThrows
    private void ensureRepositorySizeIsOk(SgSettings settings) {
        SgLicenseManager licenseManager = getMirrorService().getLicenseManager();
        if (!licenseManager.hasLicense() || licenseManager.isEvaluation()) {
            if (licenseManager.isCheckRepositorySize()) {
                setProgressMessage("Estimating project size...", 100);

                ISVNCanceller canceller = createSVNCanceller();
                long numberOfRevisions = getMirrorService().getSubversionService().computeRevisionsCount(settings, canceller);

                if (numberOfRevisions > licenseManager.getEvaluationRepositoryRevisionsLimit()) {
                    throw new SgException("EVALUATION_REVISION_COUNT_EXCEEDED?revisionCount=" + numberOfRevisions);
                }
            }
        }
    }

    private void generateLegacyAuthorsMapping(SVNRepository svnRepository, String defaultDomain, String svnEncoding, File authorsFile) {
        // Installs a canceller on the repository before the scan, so cancelling the task can
        // interrupt the history walk that generates authors.
        svnRepository.setCanceller(createSVNCanceller());
        getMirrorService().getAuthorsService()
                .generateAuthorsMapping(svnRepository, defaultDomain, svnEncoding, authorsFile);
    }

    /**
     * Adapts task cancellation to SVNKit: the exception of type a thrown by checkCancelled is
     * turned into SVNCancelException, which SVNKit operations use to stop.
     */
    private ISVNCanceller createSVNCanceller() {
        return new ISVNCanceller() {
            @Override
            public void checkCancelled() throws SVNCancelException {
                try {
                    SgConfigureTask.this.checkCancelled();
                } catch (a e) {
                    throw new SVNCancelException();
                }
            }
        };
    }

    @Override
    public void rollbackSecurely(SgSettingsSnapshot settings) {
        // listFiles returns null for a missing or unreadable directory, in which case nothing is
        // removed. Every entry equal to area.l() is kept; all others are passed to C.b.
        l area = getRepositoryArea();

        File[] files = area.i().listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.equals(area.l())) {
                    C.b(file);
                }
            }
        }
    }

    @Override
    protected EnumSet getApplicableStages() {
        return EnumSet.of(SgMirrorStage.INITIAL);
    }

    /**
     * These hold the last reported message and percentage, so repeated identical callbacks do not
     * reset the progress message each time.
     */
    private long lastPercentage = 0;
    private String lastMessage = null;

    /**
     * Reports a phase start at 0 percent.
     */
    private void reportProgress(String message) {
        reportProgress(message, 0);
    }

    private void reportProgress(String message, int percentage) {
        if (lastMessage != null && lastMessage.equals(message) && lastPercentage == percentage) {
            return;
        }
        lastPercentage = percentage;
        lastMessage = message;
        setProgressMessage(message, percentage);
    }

    /**
     * An empty message at 100 percent marks the end of a phase, so the next phase's start message
     * never matches it and is always reported.
     */
    private void reportDone() {
        reportProgress("", 100);
    }

    private int computePercentage(long current, long total) {
        // This guard also covers a total of zero or below; otherwise the value is truncated, for
        // example 1 of 3 gives 33.
        if (current >= total) {
            return 100;
        }
        double fraction = (double) current / (double) total;
        return (int)(fraction * 100d);
    }

    @Override
    public void historyFetchStarted(org.tmatesoft.translator.d.g historyInfo) {
        reportProgress("Fetching SVN history...");
    }

    @Override
    public void historyEntryFetched(org.tmatesoft.translator.d.g historyInfo, long revNum, long current, long total) {
        reportProgress("Fetching SVN history...", computePercentage(current, total));
    }

    @Override
    public void historyFetchCompleted(org.tmatesoft.translator.d.g historyInfo) {
        reportDone();
    }

    @Override
    public void historyArrangementStarted(org.tmatesoft.translator.d.g historyInfo) {
        reportProgress("Growing trees...");
    }

    @Override
    public void historyEntryArranged(org.tmatesoft.translator.d.g historyInfo, long current, long total) {
        reportProgress("Growing trees...", computePercentage(current, total));
    }

    @Override
    public void historyArrangementCompleted(org.tmatesoft.translator.d.g historyInfo) {
        reportDone();
    }

    @Override
    public void pathsDiscoveryStarted() {
        reportProgress("Combing beards...");
    }

    @Override
    public void pathsDiscovered(long current, long total) {
        reportProgress("Combing beards...", computePercentage(current, total));
    }

    @Override
    public void pathsDiscoveryCompleted() {
        reportDone();
    }

    /**
     * Peg, origin and layout-generation lookups report no intermediate steps, so they start
     * directly at 100 percent instead of 0.
     */
    @Override
    public void pegLookupStarted() {
        reportProgress("Detecting peg location...", 100);
    }

    @Override
    public void pegLookupCompleted(org.tmatesoft.translator.d.e pegInfo) {
        reportDone();
    }

    @Override
    public void originLookupStarted() {
        reportProgress("Detecting project origin...", 100);
    }

    @Override
    public void originLookupCompleted(org.tmatesoft.translator.d.e originInfo) {
        reportDone();
    }

    @Override
    public void layoutBuildingStarted(org.tmatesoft.translator.d.l branch) {
        reportProgress("Building branches layouts...");
    }

    @Override
    public void layoutBuilt(org.tmatesoft.translator.d.l branch, long current, long total) {
        reportProgress("Building branches layouts...", computePercentage(current, total));
    }

    @Override
    public void layoutBuildingCompleted(org.tmatesoft.translator.d.l branch) {
        reportDone();
    }

    @Override
    public void configurationLayoutGenerationStarted() {
        reportProgress("Generating SVN to Git mapping...", 100);
    }

    @Override
    public void configurationLayoutGenerationCompleted() {
        reportDone();
    }

}
