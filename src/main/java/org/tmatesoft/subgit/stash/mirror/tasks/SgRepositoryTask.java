/*
 * Base class for scheduled mirror tasks that act on a single repository. runSecurely reads the
 * repository directory, the stage, the work area and the Bitbucket repository from the settings
 * snapshot, and the other helpers read those fields, so subclasses must call super.runSecurely
 * before using them. Applicability adds a stage check on top of the parent's check, and each
 * subclass names its own stages. Helpers back up the configuration files before a change, rewrite
 * the visible, hidden and authors files from settings, and run install or rebuild through a proxy
 * built over the work area. They also toggle the import and paused flags, telling the scheduler
 * only when a flag actually changes.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import com.a.a.a.b.k;
import com.a.a.a.d.au;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.user.EscalatedSecurityContext;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettings;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.subgit.stash.mirror.util.SgBackup;
import org.tmatesoft.subgit.stash.mirror.util.SgConfigOption;
import org.tmatesoft.translator.b.g;
import org.tmatesoft.translator.b.n;
import org.tmatesoft.translator.b.o;
import org.tmatesoft.translator.logging.SubgitLogger;
import org.tmatesoft.translator.m.aF;
import org.tmatesoft.translator.m.d.b;
import org.tmatesoft.translator.m.d.c;
import org.tmatesoft.translator.m.l;
import org.tmatesoft.translator.util.p;
import org.tmatesoft.translator.util.w;

public abstract class SgRepositoryTask extends SgMirrorTask {
    
    /**
     * One backup per task. backupConfiguration fills it, and subclasses restore it on rollback or
     * delete it once the change has succeeded.
     */
    private final SgBackup backup;
    
    private final SgMirrorService mirrorService;
    
    /**
     * Set by runSecurely and null until it has run, so the getters below return null if they are
     * called earlier.
     */
    private SgMirrorStage stage;
    private File repositoryDirectory;
    private c repositoryArea;
    private Repository repository;
    
    protected SgRepositoryTask(SgTaskScheduler scheduler, String name, SgMirrorScope scope, long timeToRun, Serializable parameters,
        SgMirrorService mirrorService, EscalatedSecurityContext escalatedSecurityContext) {
        super(scheduler, name, scope, timeToRun, parameters, escalatedSecurityContext);
        
        this.mirrorService = mirrorService;
        this.backup = new SgBackup();
    }
    
    protected SgMirrorService getMirrorService() {
        return this.mirrorService;
    }
    
    /**
     * Copies the user visible and hidden config files and two work-area files into the backup. m()
     * is the same file that updateUserConfiguration writes the AUTHORS setting to.
     */
    protected void backupConfiguration() {
        getBackup().backup(getMirrorService().getUserVisibleConfigFile(getRepositoryArea()));
        getBackup().backup(getMirrorService().getUserHiddenConfigFile(getRepositoryArea()));
        getBackup().backup(getRepositoryArea().m());
        getBackup().backup(getRepositoryArea().h());
    }
    
    /**
     * Stages in which this task may run; isApplicableFor tests the snapshot's STAGE against this
     * set.
     */
    protected abstract EnumSet getApplicableStages();
    
    @Override
    protected void runSecurely(final SgSettingsSnapshot parameters) {
        try {
            // Parent setup runs first. The fields below are then filled from the snapshot in
            // order, and the work area is derived from the directory read just before it.
            super.runSecurely(parameters);
            
            this.repositoryDirectory = parameters.get(SgMirrorOption.REPOSITORY_PATH);
            
            this.stage = parameters.get(SgMirrorOption.STAGE);
            
            this.repositoryArea = c.b(getRepositoryDirectory());
            
            this.repository = getMirrorService().getRepositoryService().getById(((SgMirrorScope)getScope()).getRepositoryId());
            
            // A missing repository aborts the task with SgException, so later helpers never see a
            // null repository field.
            if (repository == null) {
                throw new SgException("repository not found, id: " + ((SgMirrorScope)getScope()).getRepositoryId());
            }
        } catch (Throwable e) {
            // Checked exceptions from the calls above leave unwrapped, because this override
            // declares none.
            throw sneakyThrow(e);
        }
    }
    
    @Override
    public boolean isApplicableFor(SgSettingsSnapshot snapshot) {
        // Both checks must pass. For example, a snapshot the parent accepts but whose stage is
        // outside getApplicableStages yields false.
        if (super.isApplicableFor(snapshot)) {
            return getApplicableStages().contains(snapshot.get(SgMirrorOption.STAGE));
        }
        
        return false;
    }
    
    protected SgBackup getBackup() {
        return backup;
    }
    
    protected Repository getRepository() {
        return repository;
    }
    
    protected File getRepositoryDirectory() {
        return repositoryDirectory;
    }
    
    protected l getRepositoryArea() {
        return repositoryArea;
    }
    
    protected SgMirrorStage getStage() {
        return stage;
    }
    
    /**
     * Reads the stored IMPORT flag and passes it straight through, so only PAUSED can change.
     */
    protected void setPaused(boolean paused) {
        boolean isImport = mirrorService.createSettings((SgMirrorScope)getScope()).get(SgMirrorOption.IMPORT);
        setImportAndPaused(isImport, paused);
    }
    
    /**
     * Each call creates fresh settings for the scope and writes only the flags that differ. For
     * example, with IMPORT true and PAUSED false stored, a call with (true, true) sets only PAUSED
     * and then notifies the scheduler once.
     */
    protected void setImportAndPaused(boolean isImport, boolean isPaused) {
        SgSettings settings = mirrorService.createSettings((SgMirrorScope)getScope());
        
        boolean oldIsImport = settings.get(SgMirrorOption.IMPORT);
        boolean oldIsPaused = settings.get(SgMirrorOption.PAUSED);
        
        if (isImport != oldIsImport) {
            settings.set(SgMirrorOption.IMPORT, isImport);
        }
        
        if (isPaused != oldIsPaused) {
            settings.set(SgMirrorOption.PAUSED, isPaused);
        }
        
        // The scheduler is told only when something changed. A failure to load the state is logged
        // and swallowed, so the flag change itself still stands.
        if (oldIsImport != isImport || oldIsPaused != isPaused) {
            try {
                getScheduler().dataChanged(getScope(), mirrorService.loadState((SgMirrorScope)getScope()));
            } catch (Throwable e) {
                getLogger().info("failed to load state");
                getLogger().info(e.getMessage(), e);
            }
        }
    }
    
    protected boolean isPaused() {
        return mirrorService.createSettings((SgMirrorScope)getScope()).get(SgMirrorOption.PAUSED);
    }
    
    protected boolean isImport() {
        return mirrorService.createSettings((SgMirrorScope)getScope()).get(SgMirrorOption.IMPORT);
    }
    
    /**
     * Each call builds a new proxy from the work area (cast to its concrete type) and the service
     * platform, then gives it an authentication provider built from these settings and the
     * SVN_HTTP_SPOOLING flag.
     */
    protected b createProxyRepository(SgSettings parameters) {
        p basePlatform = getMirrorService().getPlatform();
        
        b proxy = ((c)getRepositoryArea()).b(basePlatform);
        
        proxy.a(getMirrorService().getSubversionService().createAuthenticationProvider(parameters, getLogger()));
        proxy.a(parameters.get(SgMirrorOption.SVN_HTTP_SPOOLING).booleanValue());
        
        return proxy;
    }
    
    /**
     * The first installer runs with refetch logged as 'false'. If it throws
     * org.tmatesoft.translator.util.l and automaticRefetch is true, the error is logged and a
     * second installer from the same proxy is run. Otherwise the exception propagates, and the
     * config copy and license update are skipped.
     */
    protected void install(final SgSettings parameters, final boolean automaticRefetch) {
        try {
            b proxy = createProxyRepository(parameters);
            
            aF installer = proxy.W();
            
            installer.v();
            installer.g(false);
            installer.a(this);
            
            installer.e(false);
            installer.b(false);
            
            installer.f(false);
            
            getLogger().info("running install with refetch option set to 'false'");
            try {
                installer.d();
            } catch (org.tmatesoft.translator.util.l e) {
                if (!automaticRefetch) {
                    throw e;
                }
                
                getLogger().info(e.getMessage(), e);
                
                // Retry with a fresh installer that refetches
                aF installer2 = proxy.W();
                
                installer2.v();
                installer2.a(this);
                
                installer2.e(false);
                installer2.b(false);
                
                installer2.f(false);
                installer2.g(false);
                
                // This is the only call the first attempt lacks; the log line below reports it as
                // refetch 'true'.
                installer2.d(true);
                
                getLogger().info("running install with refetch option set to 'true'");
                installer2.d();
            }
            
            // Reached only after one install attempt returns normally. The user visible config
            // then replaces the active user visible config, and the license info is updated for
            // the repository directory.
            Files.copy(getMirrorService().getUserVisibleConfigFile(getRepositoryArea()).toPath(), getMirrorService().getActiveUserVisibleConfigFile(getRepositoryArea()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            
            getMirrorService().getLicenseManager().updateLicenseInfo(getRepositoryDirectory());
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }
    
    /**
     * Unlike install, this has no retry, and failures propagate as thrown. installer.a() receives
     * the larger of the floor and SVN_MINIMAL_REVISION: a floor of 120 with a minimum of 150 gives
     * 150, while a floor of 200 gives 200.
     */
    protected void rebuild(final SgSettings parameters, final long rebuildRevisionFloor) {
        long minimalSynchronizationRevision = parameters.get(SgMirrorOption.SVN_MINIMAL_REVISION);
        
        b proxy = createProxyRepository(parameters);
        
        aF installer = proxy.W();
        
        installer.v();
        installer.a(this);
        
        installer.e(false);
        installer.b(false);
        
        installer.f(false);
        installer.a(Math.max(rebuildRevisionFloor, minimalSynchronizationRevision));
        installer.g(false);
        
        getLogger().info("rebuild from revision: " + rebuildRevisionFloor);
        getLogger().info("minimal revision: " + minimalSynchronizationRevision);
        getLogger().info("running install with rebuild revision: " + Math.max(rebuildRevisionFloor, minimalSynchronizationRevision));
        installer.d();
    }
    
    /**
     * For every section and subsection of from, each option not listed in editable is copied into
     * to and then removed from from; listed options stay. A null editable array counts as empty.
     */
    protected void moveConfigOptions(g from, g to, n...editable) {
        SubgitLogger.getLogger().info("extracting non-editable options from '%s' to '%s'", from.a(), to.a());
        Set<n> exceptions = new HashSet<n>(Arrays.asList(editable != null ? editable : new n[0]));
        for (String section : (Set<String>)(Set)from.f()) {
            o sectionKey = o.a(section);
            List<String> subSections = (List)from.a(sectionKey);
            // A section with no subsections is visited once with a null subsection, so its plain
            // options are still reached.
            if (subSections.isEmpty()) {
                subSections.add(null);
            }
            
            for (String subSection : subSections) {
                Set<n> options = (Set<n>)(Set)from.b(sectionKey, subSection);
                for (n option : options) {
                    SubgitLogger.getLogger().info("  extracting option : '%s'", option);
                    if (!exceptions.contains(option)) {
                        to.a(option, from.b(option));
                        from.g(option);
                        SubgitLogger.getLogger().info("    option moved to '%s'", to.a());
                    } else {
                        SubgitLogger.getLogger().info("    option '%s' is editable, remains", option);
                    }
                }
            }
        }
    }
    
    /**
     * Builds <data dir>/subgit/lib/<e>-<f> from the version info and returns its absolute path
     * with the platform separator turned into '/', so on Windows the backslashes become forward
     * slashes.
     */
    protected String getDaemonClasspath() {
        w versionInfo = w.p();
        String versionDirectoryName = versionInfo.e() + "-" + versionInfo.f();
        File libDirectory = new File(new File(getMirrorService().getApplicationPropertiesService().getDataDir(), "subgit"), "lib");
        return new File(libDirectory, versionDirectoryName).getAbsolutePath().replace(File.separatorChar, '/');
    }
    
    protected void documentConfig(g config) {
        config.b();
        
        config.e();
        
        config.c();
    }
    
    /**
     * A null value calls g(option) instead of writing the value; any other value is written as
     * given.
     */
    protected void setConfigOption(g config, n option, String value) {
        if (value == null) {
            config.g(option);
        } else {
            config.b(option, value);
        }
    }
    
    /**
     * Removes every option listed for section o.d with subsection "default", then writes a fixed
     * auth config directory and user name.
     */
    protected void deleteAuthenticationOptions(g config) {
        for (n option : (Set<n>)(Set)config.b(o.d, "default")) {
            config.g(option);
        }
        
        config.b(SgConfigOption.SVN_AUTH_CONFIG_DIRECTORY, "subgit");
        String userName = "hercule";
        config.b(SgConfigOption.SVN_AUTH_USER_NAME, userName);
    }
    
    /**
     * The three factories each pair a file with the work area's d() value. The visible and hidden
     * files come from the mirror service, and the active file comes from the work area itself.
     */
    protected g createUserVisibleConfig() {
        return g.a(getMirrorService().getUserVisibleConfigFile(getRepositoryArea()), getRepositoryArea().d());
    }
    
    protected g createUserHiddenConfig() {
        return g.a(getMirrorService().getUserHiddenConfigFile(getRepositoryArea()), getRepositoryArea().d());
    }
    
    protected g createActiveConfig() {
        return g.a(getRepositoryArea().e(), getRepositoryArea().d());
    }
    
    /**
     * Writes CONFIG to the visible file and AUTHORS to the work-area file, then updates the hidden
     * config. The installed flag is true only for the INSTALLED and PAUSED stages.
     */
    protected void updateUserConfiguration(SgSettings parameters) {
        l area = getRepositoryArea();
        
        String config = parameters.get(SgMirrorOption.CONFIG);
        getMirrorService().writeTextFileContents(getMirrorService().getUserVisibleConfigFile(area), config);
        
        String authors = parameters.get(SgMirrorOption.AUTHORS);
        getMirrorService().writeTextFileContents(getRepositoryArea().m(), authors);
        
        // Apply settings that are allowed to change.
        updateOptionsInHiddenConfig(parameters, getStage() == SgMirrorStage.INSTALLED || getStage() == SgMirrorStage.PAUSED);
    }
    
    /**
     * SVN_URL is written whenever it is set. The minimal revision and the EOL and ignore flags are
     * written only when installed is false, so after installation those three stay as they were.
     * All edits sit between b() and c() on the same object.
     */
    protected void updateOptionsInHiddenConfig(SgSettings parameters, boolean installed) {
        try {
            g hiddenConfig = createUserHiddenConfig();
            
            hiddenConfig.b();
            
            // Apply settings that are allowed to change.
            try {
                if (parameters.get(SgMirrorOption.SVN_URL) != null) {
                    hiddenConfig.a(n.w, au.b(parameters.get(SgMirrorOption.SVN_URL)));
                }
            } catch (k e) {
                // A k raised by au.b is wrapped in SgException; anything else goes to the outer
                // catch.
                throw SgException.wrap(e);
            }
            
            if (! installed) {
                hiddenConfig.b(n.F, parameters.get(SgMirrorOption.SVN_MINIMAL_REVISION).longValue());
            
                hiddenConfig.e(n.aa, parameters.get(SgMirrorOption.TRANSLATE_EOLS).booleanValue());
                hiddenConfig.e(n.ab, parameters.get(SgMirrorOption.TRANSLATE_IGNORES).booleanValue());
            }
            
            hiddenConfig.c();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }
    
    // Rethrows any throwable unchanged without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
