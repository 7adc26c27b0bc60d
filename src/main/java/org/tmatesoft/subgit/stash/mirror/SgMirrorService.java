package org.tmatesoft.subgit.stash.mirror;

import ch.qos.logback.classic.Level;

import com.a.a.a.c.af;
import com.atlassian.bitbucket.project.ProjectService;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.event.api.EventPublisher;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;

import lombok.SneakyThrows;

import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.tmatesoft.subgit.stash.mirror.settings.SgMapSettings;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsFile;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.subgit.stash.mirror.svn.SgSubversionService;
import org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorScope;
import org.tmatesoft.subgit.stash.mirror.util.SgFileUtil;
import org.tmatesoft.subgit.stash.mirror.util.SgLoggerFactory;
import org.tmatesoft.subgit.stash.web.SgLicenseManager;
import org.tmatesoft.subgit.stash.web.SgRefChange;
import org.tmatesoft.subgit.stash.web.SvnFetchEvent;
import org.tmatesoft.translator.k.n;
import org.tmatesoft.translator.m.d.c;
import org.tmatesoft.translator.m.l;
import org.tmatesoft.translator.util.p;

/**
 * The mirror's settings and state per scope, its files, and the host and add-on services the tasks
 * reach through it. Settings are kept in a file per scope under DATA/svnmirror/settings.
 */
public class SgMirrorService {

    private final ApplicationPropertiesService applicationPropertiesService;
    private final RepositoryService repositoryService;
    private final ProjectService projectService;
    private final EventPublisher eventPublisher;
    private final SgAuthorsService authorsService;
    private final SgSubversionService subversionService;
    private final SgLicenseManager licenseManager;
    private final SgLoggerFactory loggerFactory;

    private final p platform = new p();
    private final n dummyConsole = new n(new PrintStream(OutputStream.nullOutputStream()), new PrintStream(OutputStream.nullOutputStream()));

    public SgMirrorService(ApplicationPropertiesService applicationPropertiesService, RepositoryService repositoryService,
                           ProjectService projectService, EventPublisher eventPublisher, SgAuthorsService authorsService,
                           SgSubversionService subversionService, SgLicenseManager licenseManager,
                           SgLoggerFactory loggerFactory) {
        this.applicationPropertiesService = applicationPropertiesService;
        this.repositoryService = repositoryService;
        this.projectService = projectService;
        this.eventPublisher = eventPublisher;
        this.authorsService = authorsService;
        this.subversionService = subversionService;
        this.licenseManager = licenseManager;
        this.loggerFactory = loggerFactory;
    }

    /**
     * The scope's stored settings over its parent's, down to the options' defaults. set stores at
     * once.
     */
    public SgSettingsSnapshot createSettings(SgMirrorScope scope) {
        SgMirrorScope parent = (SgMirrorScope) scope.parent();
        String name = scope.isGlobal() ? "global" : scope.isProject() ? "project-" + scope.getProjectId() : "repository-" + scope.getRepositoryId();
        return SgSettingsFile.open(new File(applicationPropertiesService.getDataDir(), "svnmirror/settings/" + name),
                parent != null ? createSettings(parent) : null);
    }

    /**
     * A copy of the scope's settings (still saving through its file) plus its stage; for a
     * repository also its directory and the texts of its config and authors files. A repository's
     * files give the stage: the active config means installed (or paused), the configured marker
     * configured, an area outside the add-on external.
     */
    public Serializable loadState(SgMirrorScope scope) {
        SgMapSettings state = new SgMapSettings(null, createSettings(scope));
        SgMirrorStage stage = SgMirrorStage.INITIAL;
        if (scope.isRepository()) {
            Repository repository = repositoryService.getById(scope.getRepositoryId());
            if (repository == null) {
                stage = SgMirrorStage.MISSING;
            } else {
                File dir = applicationPropertiesService.getRepositoryDir(repository);
                l area = c.b(dir);
                if (SgFileUtil.isFileExistsAndReadable(area.e())) {
                    stage = state.get(SgMirrorOption.PAUSED) ? SgMirrorStage.PAUSED : SgMirrorStage.INSTALLED;
                } else if (SgFileUtil.isFileExistsAndReadable(area.g())) {
                    stage = SgMirrorStage.CONFIGURED;
                } else if (SgFileUtil.isFileExistsAndReadable(af.b(dir).g())) {
                    stage = SgMirrorStage.EXTERNAL_LOCAL;
                }
                state.set(SgMirrorOption.REPOSITORY_PATH, dir);
                state.set(SgMirrorOption.CONFIG, readText(getUserVisibleConfigFile(area)));
                state.set(SgMirrorOption.AUTHORS, readText(area.m()));
            }
        }
        if (stage != SgMirrorStage.MISSING && !licenseManager.hasLicense() && !licenseManager.isEvaluation()) {
            stage = SgMirrorStage.NO_LICENSE;
        }
        state.set(SgMirrorOption.STAGE, stage);
        return state.snapshot(SgMirrorOption.all());
    }

    @SneakyThrows
    private static String readText(File file) {
        return file.isFile() ? Files.readString(file.toPath()) : null;
    }

    public File getUserVisibleConfigFile(l area) {
        return area.visibleConfig();
    }

    public File getUserHiddenConfigFile(l area) {
        return area.hiddenConfig();
    }

    /**
     * The copy of the user-visible config that the installed mirror runs with.
     */
    public File getActiveUserVisibleConfigFile(l area) {
        return area.e();
    }

    /**
     * Writes the text as UTF-8, creating the directories; null text leaves the file as it is.
     */
    public void writeTextFileContents(File file, String contents) throws SgException {
        if (contents == null) {
            return;
        }
        try {
            Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
            Files.writeString(file.toPath(), contents);
        } catch (IOException e) {
            throw SgException.wrap(e);
        }
    }

    /**
     * Tells the host that the refs of these deltas changed, so that it refreshes what it shows of
     * them.
     */
    public void forceRepositoryRefresh(Repository repository, Collection refDeltas) {
        if (!refDeltas.isEmpty()) {
            eventPublisher.publish(new SvnFetchEvent(this, repository, SgRefChange.toRefChanges(new ArrayList(refDeltas))));
        }
    }

    /**
     * The caller closes the repository.
     */
    @SneakyThrows
    public org.eclipse.jgit.lib.Repository createGitRepository(File repositoryDir) {
        return new FileRepositoryBuilder().setGitDir(repositoryDir).setMustExist(true).build();
    }

    public n getDummyConsole() {
        return dummyConsole;
    }

    public p getPlatform() {
        return platform;
    }

    /**
     * The version in the jar manifest, "dev" when run from classes.
     */
    public String getPluginVersion() {
        String version = SgMirrorService.class.getPackage().getImplementationVersion();
        return version != null ? version : "dev";
    }

    public void setLogLevel(Level level) {
        loggerFactory.setLogLevel(level);
    }

    public ApplicationPropertiesService getApplicationPropertiesService() {
        return applicationPropertiesService;
    }

    public RepositoryService getRepositoryService() {
        return repositoryService;
    }

    public ProjectService getProjectService() {
        return projectService;
    }

    public SgAuthorsService getAuthorsService() {
        return authorsService;
    }

    public SgSubversionService getSubversionService() {
        return subversionService;
    }

    public SgLicenseManager getLicenseManager() {
        return licenseManager;
    }
}
