/*
 * A static registry of every mirror option. Each constant is built by computed, own or user, and
 * all three pass it to add, which files it in OPTIONS under its key. Lookups then go through all()
 * and byKey, for example when SgJsonAdapterFactory maps stored JSON names back to options. The
 * options are registered by static initialization in declaration order, so the registry is
 * complete once the class is loaded.
 */
package org.tmatesoft.subgit.stash.mirror;

import ch.qos.logback.classic.Level;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.tmatesoft.subgit.stash.mirror.settings.SgSetting;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsLevel;
import org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorStartType;
import org.tmatesoft.subgit.stash.mirror.util.SgAuthorisationOptions;
import org.tmatesoft.subgit.stash.mirror.util.SgLayoutType;
import org.tmatesoft.subgit.stash.mirror.util.SgLongPollOptions;
import org.tmatesoft.subgit.stash.mirror.util.SgPerformanceOption;
import org.tmatesoft.subgit.stash.mirror.util.SgSchedulerOptions;
import org.tmatesoft.subgit.stash.mirror.util.SgVerifyInfo;

/**
 * The mirror's options: key, value type, default and level. The add-on sets the SYSTEM level
 * options itself, the user the USER level ones; synthetic options are computed for each state.
 */
public final class SgMirrorOption {

    /**
     * Declared before every constant because static fields initialize in textual order: placed
     * below them, add would find this map null while the constants are built. LinkedHashMap keeps
     * declaration order for all(); a repeated key would replace the earlier entry here, while both
     * constants stay reachable.
     */
    private static final Map<String, SgSetting> OPTIONS = new LinkedHashMap<>();

    /** The level of the options the user sets. */
    public static final SgSettingsLevel USER = SgSettingsLevel.USER;

    /**
     * Synthetic, with no default: SgMirrorService.loadState sets STAGE, REPOSITORY_PATH, CONFIG
     * and AUTHORS on each state it loads.
     */
    public static final SgSetting<SgMirrorStage> STAGE = computed("stage", SgMirrorStage.class);
    public static final SgSetting<File> REPOSITORY_PATH = computed("repositoryPath", File.class);
    /** The text of the user-visible config file. */
    public static final SgSetting<String> CONFIG = computed("config", String.class);
    /** The text of the repository's authors file. */
    public static final SgSetting<String> AUTHORS = computed("authors", String.class);

    /**
     * SYSTEM-level, non-synthetic options that keep their value between loads and start from the
     * default given here.
     */
    public static final SgSetting<Boolean> IMPORT = own("import", Boolean.class, false);
    /**
     * loadState reads this only when the active config file is readable, to choose PAUSED over
     * INSTALLED.
     */
    public static final SgSetting<Boolean> PAUSED = own("paused", Boolean.class, false);
    /** When the last sync succeeded, in milliseconds since the epoch. */
    public static final SgSetting<Long> SYNCED = own("synced", Long.class, null);
    public static final SgSetting<SgVerifyInfo> VERIFY_INFO = own("verifyInfo", SgVerifyInfo.class, null);

    /**
     * USER-level options; a null default means the option is unset until the user gives a value.
     */
    public static final SgSetting<String> SVN_URL = user("svnUrl", String.class, null);
    /**
     * Serialized with its passwords, keys and certificates handled as secrets by
     * SgJsonAdapterFactory.
     */
    public static final SgSetting<SgCredentials> CREDENTIALS = user("credentials", SgCredentials.class, null);
    public static final SgSetting<Long> SVN_MINIMAL_REVISION = user("svnMinimalRevision", Long.class, 0L);
    public static final SgSetting<Boolean> TRANSLATE_EOLS = user("translateEols", Boolean.class, true);
    public static final SgSetting<Boolean> TRANSLATE_IGNORES = user("translateIgnores", Boolean.class, true);
    public static final SgSetting<Boolean> SVN_HTTP_SPOOLING = user("svnHttpSpooling", Boolean.class, false);
    /**
     * When null, SgAuthorsService.loadAuthorsMapping falls back to findDefaultDomain, which gives
     * the host name or "localhost".
     */
    public static final SgSetting<String> CORE_DEFAULT_DOMAIN = user("coreDefaultDomain", String.class, null);
    public static final SgSetting<SgLayoutType> LAYOUT_TYPE = user("layoutType", SgLayoutType.class, SgLayoutType.AUTO);
    public static final SgSetting<String> TRUNK_PATH = user("trunkPath", String.class, "trunk");
    public static final SgSetting<String> TRUNK_BINDING = user("trunkBinding", String.class, null);
    /**
     * The list options default to null, not to an empty array, so callers see null when nothing is
     * configured.
     */
    public static final SgSetting<String[]> BRANCHES_BINDINGS = user("branchesBindings", String[].class, null);
    public static final SgSetting<String[]> TAGS_BINDINGS = user("tagsBindings", String[].class, null);
    public static final SgSetting<String[]> SHELVES_BINDINGS = user("shelvesBindings", String[].class, null);
    public static final SgSetting<String[]> EXCLUDE_PATHS = user("excludePaths", String[].class, null);
    public static final SgSetting<String[]> EXCLUDE_BRANCHES = user("excludeBranches", String[].class, null);
    public static final SgSetting<String[]> INCLUDE_PATHS = user("includePaths", String[].class, null);
    /** Lines "author = Name <email>" appended to the authors file. */
    public static final SgSetting<String> USER_AUTHORS = user("userAuthors", String.class, null);
    public static final SgSetting<SgMirrorStartType> START_MODE = user("startMode", SgMirrorStartType.class, SgMirrorStartType.MIRROR);
    public static final SgSetting<Boolean> FORCE_REFETCH = user("forceRefetch", Boolean.class, false);
    /** Seconds between syncs; 0 or less syncs only on demand. */
    public static final SgSetting<Integer> SVN_FETCH_INTERVAL = user("svnFetchInterval", Integer.class, 60);
    /** Seconds a push waits for its translation. */
    public static final SgSetting<Integer> HOOK_TIMEOUT = user("hookTimeout", Integer.class, 300);
    /** Poll interval in seconds. */
    public static final SgSetting<SgLongPollOptions> LONG_POLL_OPTIONS = user("longPollOptions", SgLongPollOptions.class,
            new SgLongPollOptions(30, true));
    public static final SgSetting<SgAuthorisationOptions> AUTHORISATION_OPTIONS = user("authorisationOptions", SgAuthorisationOptions.class,
            new SgAuthorisationOptions(null, null, false, true));
    /** No runner limit; initial delay and interval in seconds. */
    public static final SgSetting<SgSchedulerOptions> SCHEDULER_OPTIONS = user("schedulerOptions", SgSchedulerOptions.class,
            new SgSchedulerOptions(0, 60, 60));
    public static final SgSetting<Integer> MAX_CORE_RUNNERS_COUNT = user("maxCoreRunnersCount", Integer.class, 4);
    public static final SgSetting<Integer> BOOTSTRAP_POOL_SIZE = user("bootstrapPoolSize", Integer.class, 1);
    public static final SgSetting<Integer> INTERACTIVE_POOL_SIZE = user("interactivePoolSize", Integer.class, 4);
    public static final SgSetting<Integer> REST_POOL_SIZE = user("restPoolSize", Integer.class, 4);
    public static final SgSetting<SgPerformanceOption> MIRROR_TRACKING_MODE = user("mirrorTrackingMode", SgPerformanceOption.class,
            SgPerformanceOption.TRACK_ALL);
    /**
     * Stored by its name through SgJsonAdapterFactoryService's Level adapter.
     */
    public static final SgSetting<Level> LOG_LEVEL = user("logLevel", Level.class, Level.INFO);

    private SgMirrorOption() {
    }

    /**
     * A read-only live view of the registry, in declaration order.
     */
    public static Collection<SgSetting> all() {
        return Collections.unmodifiableCollection(OPTIONS.values());
    }

    /**
     * null for an unknown key.
     */
    public static SgSetting byKey(String key) {
        // SgJsonAdapterFactory's settings reader uses the null result to skip a stored name that
        // no option has.
        return OPTIONS.get(key);
    }

    public static boolean isSynthetic(SgSetting setting) {
        return setting.isSynthetic();
    }

    /**
     * Synthetic SYSTEM option with a null default.
     */
    private static <T> SgSetting<T> computed(String key, Class<T> type) {
        return add(new SgSetting<>(key, type, null, SgSettingsLevel.SYSTEM, true));
    }

    /**
     * Stored SYSTEM option with a default.
     */
    private static <T> SgSetting<T> own(String key, Class<T> type, T defaultValue) {
        return add(new SgSetting<>(key, type, defaultValue, SgSettingsLevel.SYSTEM, false));
    }

    /**
     * Stored USER option with a default.
     */
    private static <T> SgSetting<T> user(String key, Class<T> type, T defaultValue) {
        return add(new SgSetting<>(key, type, defaultValue, USER, false));
    }

    /**
     * Registers under the setting's key and returns it, so each constant is registered as it is
     * assigned.
     */
    private static <T> SgSetting<T> add(SgSetting<T> setting) {
        OPTIONS.put(setting.getKey(), setting);
        return setting;
    }
}
