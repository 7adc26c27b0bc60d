/*
 * Checks how settings from createSettings resolve across the global, project and repository
 * scopes, and how an editor that saves the user's options filters and stores them. A repository
 * value wins over the project's, and the project's wins over the global one. Clearing the
 * repository value falls back to its parent, and a fixed default shows through when no scope sets
 * the option. The second half writes a mix of user and non-user options through an editor and
 * reads back which of them were stored.
 */
package org.tmatesoft.subgit.stash.mirror.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.bitbucket.repository.Repository;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorScope;
import standin.host.HostServices;

/**
 * The stored settings of the three scopes as the mirror service opens them, and the user's versus the add-on's options.
 */
public class SgSettingsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void inheritanceAndLevels() throws Exception {
        // The host services live in the JUnit temporary folder with an empty list, and the finally
        // block shuts them down even when an assertion fails.
        HostServices services = new HostServices(folder.getRoot(), List.of());
        try {
            services.createProject("PRJ", "Project");
            Repository repository = services.createRepository("PRJ", "repo");
            // Only the application properties service is given and the other seven arguments are
            // null; every assertion here goes through createSettings alone.
            SgMirrorService mirrorService = new SgMirrorService(services.getApplicationPropertiesService(), null, null, null, null, null, null, null);
            SgMirrorScope global = SgMirrorScope.global();
            SgMirrorScope project = SgMirrorScope.forProject(repository.getProject());
            SgMirrorScope repo = SgMirrorScope.forRepository(repository);

            // No scope has set HOOK_TIMEOUT yet, so the repository reads the default of 300.
            assertEquals(300, (int) mirrorService.createSettings(repo).get(SgMirrorOption.HOOK_TIMEOUT));
            mirrorService.createSettings(global).set(SgMirrorOption.HOOK_TIMEOUT, 60);
            // A new settings object for the repository sees the 60 just written globally, so each
            // createSettings call reads the stored values at that moment.
            assertEquals(60, (int) mirrorService.createSettings(repo).get(SgMirrorOption.HOOK_TIMEOUT));
            mirrorService.createSettings(project).set(SgMirrorOption.HOOK_TIMEOUT, 70);
            mirrorService.createSettings(repo).set(SgMirrorOption.HOOK_TIMEOUT, 80);
            assertEquals(80, (int) mirrorService.createSettings(repo).get(SgMirrorOption.HOOK_TIMEOUT));
            assertEquals(60, (int) mirrorService.createSettings(global).get(SgMirrorOption.HOOK_TIMEOUT));
            // Setting null removes the repository's own value, so the read falls through to the
            // project's 70, not the global 60.
            mirrorService.createSettings(repo).set(SgMirrorOption.HOOK_TIMEOUT, null);
            assertEquals(70, (int) mirrorService.createSettings(repo).get(SgMirrorOption.HOOK_TIMEOUT));
            // The snapshot over all options still holds HOOK_TIMEOUT though the repository has no
            // value of its own, so inherited values are included.
            assertTrue(mirrorService.createSettings(repo).snapshot(SgMirrorOption.all()).keySet().contains(SgMirrorOption.HOOK_TIMEOUT));

            // the user's settings as a configure takes them: the add-on's own and computed options are not the user's
            SgMapSettings user = new SgMapSettings(SgMirrorOption.USER, null);
            // SVN_URL is kept by the USER-filtered map, but the PAUSED set just below reads back
            // false, so that option is not stored there.
            user.set(SgMirrorOption.SVN_URL, "file:///svn");
            user.set(SgMirrorOption.PAUSED, true);
            assertEquals("file:///svn", user.get(SgMirrorOption.SVN_URL));
            assertEquals(false, user.get(SgMirrorOption.PAUSED));
            // An unfiltered map keeps all four options, including those that are not the user's,
            // so the editor must do the filtering.
            SgMapSettings given = new SgMapSettings();
            given.set(SgMirrorOption.SVN_URL, "file:///svn");
            given.set(SgMirrorOption.HOOK_TIMEOUT, 70);
            given.set(SgMirrorOption.PAUSED, true);
            given.set(SgMirrorOption.STAGE, SgMirrorStage.INSTALLED);
            // TRUNK_PATH "main" is stored before the editor saves; afterwards it reads "trunk", so
            // a user save replaces user options that the given snapshot lacks.
            mirrorService.createSettings(repo).set(SgMirrorOption.TRUNK_PATH, "main");
            SgSettingsEditor editor = mirrorService.createSettings(repo).editor();
            // The editor takes the given snapshot at the USER level, and nothing reaches the
            // stored settings until save is called.
            editor.set(given.snapshot(), SgMirrorOption.USER);
            editor.save();

            SgSettingsSnapshot saved = mirrorService.createSettings(repo);
            assertEquals("file:///svn", saved.get(SgMirrorOption.SVN_URL, SgMirrorOption.USER));
            // The given 70 equals the project's value, so the repository stores no value of its
            // own and keeps following the project.
            assertNull("a value equal to the parent's follows the parent", saved.get(SgMirrorOption.HOOK_TIMEOUT, SgMirrorOption.USER));
            assertEquals("trunk", saved.get(SgMirrorOption.TRUNK_PATH));
            assertEquals(false, saved.get(SgMirrorOption.PAUSED));
            // STAGE is not a user option, so the user save leaves it unset even though the given
            // map held INSTALLED.
            assertNull(saved.get(SgMirrorOption.STAGE));
            // Because the repository holds no own HOOK_TIMEOUT, the project's change to 75 reaches
            // it.
            mirrorService.createSettings(project).set(SgMirrorOption.HOOK_TIMEOUT, 75);
            assertEquals(75, (int) mirrorService.createSettings(repo).get(SgMirrorOption.HOOK_TIMEOUT));
        } finally {
            services.shutdown();
        }
    }
}
