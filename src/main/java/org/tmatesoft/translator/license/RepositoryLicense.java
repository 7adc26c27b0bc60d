/*
 * Stores one license's settings and per-repository statistics in a RepositoryConfig kept in the
 * given directory. License-wide values use fixed ConfigKey entries. Per-repository values use the
 * same keys specialised with withName(repositoryName.toString()), so two names share a slot only
 * if their strings match. Most setters remove the key for null or negative input, so a getter's
 * null or -1 default means unset. applyLicenseInfo and applyRepository change values in memory
 * only. finish stamps missing check dates, saves, and registers the config file with the context.
 */
package org.tmatesoft.translator.license;

import java.io.File;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.model.RepositoryName;
import org.tmatesoft.translator.repository.ConfigKey;
import org.tmatesoft.translator.repository.ConfigListKey;
import org.tmatesoft.translator.repository.Repository;
import org.tmatesoft.translator.repository.RepositoryConfig;
import org.tmatesoft.translator.util.TranslatorContext;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositoryLicense {

    @NotNull
    private final TranslatorContext context;

    @NotNull
    private final RepositoryConfig repository;

    @NotNull
    private final String name;

    public static RepositoryLicense create(@NotNull TranslatorContext context, @NotNull File path, @NotNull String name) {
        final RepositoryConfig repository = RepositoryConfig.create(path, path.getParentFile());
        return new RepositoryLicense(context, repository, name);
    }

    private RepositoryLicense(@NotNull TranslatorContext context, @NotNull RepositoryConfig repository, @NotNull String name) {
        this.context = context;
        this.repository = repository;
        this.name = name;
    }

    @NotNull
    private RepositoryConfig getRepository() {
        return repository;
    }

    @NotNull
    public String getName() {
        return name;
    }

    /**
     * Writes through the config's own flush; unlike finish it neither stamps check dates nor
     * registers the file.
     */
    public void flush() throws TranslatorException {
        getRepository().flush();
    }

    public void finish() throws TranslatorException {
        // One timestamp is shared by every repository stamped in this call. Existing check dates
        // are kept, so the first finish that sees a repository fixes its check date.
        final Date now = new Date();

        for (RepositoryName repositoryName : (Set<RepositoryName>) listRepositoryNames()) {
            if (getCheckDate(repositoryName) == null) {
                setCheckDate(repositoryName, now);
            }
        }

        // Registration follows save, so the context learns of the config file only after save
        // returns.
        getRepository().save();
        context.registerFiles(new File[]{getRepository().getConfigFile()});
    }

    public boolean isValid() {
        return getRepository().isValid();
    }

    /**
     * Copies each license field from info, replacing or removing stored values by each setter's
     * null and negative rules.
     */
    public void applyLicenseInfo(@NotNull LicenseInfo info) throws TranslatorException {
        // an explicit lock entry keeps the stored license settings untouched
        if (getRepository().getKeyNames().contains(ConfigListKey.LICENSE_LOCK.getName())) {
            return;
        }

        // A LicenseException raised here is rethrown as a TranslatorException. Fields set before
        // it stay changed in memory, since nothing is saved in this method.
        try {
            setUuid(info.getUuid());
            setRootUrl(info.getRootUrl());

            setLicenseVersion(info.getLicenseVersion());

            setStartDate(info.getStartDate());
            setRepositoryLimit(info.getRepositoryLimit());
            setCommitterLimit(info.getCommitterLimit());
            setGitCommitterLimit(info.getGitCommitterLimit());
            
            setEap(info.isEap());

            setEndDate(info.getEndDate());
            setLicenseKey(info.getLicenseKey());

            setGitLimit(info.getGitLimit());
            setGitLabUsersLimit(info.getGitLabUsersLimit());
            setUpgradeLimit(info.getUpgradeLimit());
        } catch (LicenseException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Copies a repository's data file, expiry and statistics under its name. The sync date and
     * counts are read for this license's own name via getName().
     */
    public void applyRepository(@NotNull Repository repository) throws TranslatorException {
        final RepositoryName repositoryName = repository.getRepositoryName();
        // Every key below depends on the name, so a repository without one is refused before
        // anything is written.
        if (repositoryName == null) {
            throw TranslatorException.create("Invalid repository signature.");
        }

        setDataFile(repositoryName, repository.getDataFile());
        setExpiryDate(repositoryName, repository.getExpiryDate());

        setTimestamp(repositoryName, repository.getTimestamp());
        setSyncDate(repositoryName, repository.getSyncDate(getName()));
        setCommitCount(repositoryName, repository.getCommitCount(getName()));
        setCommitterCount(repositoryName, repository.getCommitterCount(getName()));
        setBranchCount(repositoryName, repository.getBranchCount(getName()));
        setTagCount(repositoryName, repository.getTagCount(getName()));
        setRevisionLimit(repositoryName, repository.getRevisionLimit(getName()));
        setRevisionBase(repositoryName, repository.getRevisionBase(getName()));
    }

    public String getUuid() {
        return getRepository().getString(ConfigKey.UUID);
    }

    public void setUuid(String uuid) {
        final ConfigKey key = ConfigKey.UUID;

        if (uuid == null) {
            getRepository().remove(key);
        } else {
            getRepository().setString(key, uuid);
        }
    }

    @Nullable
    public String getRootUrl() {
        return getRepository().getString(ConfigKey.ROOT_URL);
    }

    public void setRootUrl(String rootUrl) {
        final ConfigKey key = ConfigKey.ROOT_URL;

        if (rootUrl == null) {
            getRepository().remove(key);
        } else {
            getRepository().setString(key, rootUrl);
        }
    }

    @Nullable
    public LicenseVersion getLicenseVersion() {
        String s = getRepository().getString(ConfigKey.LICENSE_VERSION);
        if (s == null) {
            return null;
        }
        return LicenseVersion.parse(s);
    }

    /**
     * The text from LicenseVersion.toString is stored, and getLicenseVersion parses it back with
     * LicenseVersion.parse.
     */
    public void setLicenseVersion(@Nullable LicenseVersion version) {
        final ConfigKey key = ConfigKey.LICENSE_VERSION;

        if (version == null) {
            getRepository().remove(key);
        } else {
            getRepository().setString(key, version.toString());
        }
    }

    public boolean isEap() {
        return getRepository().getBoolean(ConfigKey.EAP, false);
    }

    /**
     * The type comes from the stored root URL, not a separate key, so setRootUrl also changes it;
     * a null URL is passed to LicenseType.fromKey unchanged.
     */
    @NotNull
    public LicenseType getLicenseType() {
        final String key = getRootUrl();
        return LicenseType.fromKey(key);
    }

    public void setEap(boolean eap) {
        final ConfigKey key = ConfigKey.EAP;

        // False removes the key rather than storing false; with isEap defaulting to false, both
        // read the same.
        if (eap) {
            getRepository().setBoolean(key, true);
        } else {
            getRepository().remove(key);
        }
    }

    @Nullable
    public Date getStartDate() throws TranslatorException {
        return getRepository().getDate(ConfigKey.START_DATE);
    }

    /**
     * Null goes straight to the config, as in the other date setters, instead of being handled
     * here.
     */
    public void setStartDate(@Nullable Date date) {
        getRepository().setDate(ConfigKey.START_DATE, date);
    }

    @Nullable
    public Date getEndDate() throws TranslatorException {
        return getRepository().getDate(ConfigKey.END_DATE);
    }

    public void setEndDate(@Nullable Date date) {
        getRepository().setDate(ConfigKey.END_DATE, date);
    }

    @Nullable
    public String getLicenseKey() {
        return getRepository().getString(ConfigKey.LICENSE_KEY);
    }

    /**
     * -1 means no stored limit. The setters remove the key for any negative value, so a stored
     * limit or count is never negative; this holds for every limit and per-repository count below.
     */
    public int getRepositoryLimit() {
        return getRepository().getInt(ConfigKey.REPOSITORY_LIMIT, -1);
    }

    public void setRepositoryLimit(int limit) {
        final ConfigKey key = ConfigKey.REPOSITORY_LIMIT;

        if (limit < 0) {
            getRepository().remove(key);
        } else {
            getRepository().setInt(key, limit);
        }
    }

    public int getCommitterLimit() {
        return getRepository().getInt(ConfigKey.COMMITTER_LIMIT, -1);
    }

    public void setCommitterLimit(int limit) {
        final ConfigKey key = ConfigKey.COMMITTER_LIMIT;

        if (limit < 0) {
            getRepository().remove(key);
        } else {
            getRepository().setInt(key, limit);
        }
    }

    public int getGitCommitterLimit() {
        return getRepository().getInt(ConfigKey.GIT_COMMITTER_LIMIT, -1);
    }

    public void setGitCommitterLimit(int limit) {
        final ConfigKey key = ConfigKey.GIT_COMMITTER_LIMIT;

        if (limit < 0) {
            getRepository().remove(key);
        } else {
            getRepository().setInt(key, limit);
        }
    }

    public int getGitLimit() {
        return getRepository().getInt(ConfigKey.GIT_LIMIT, -1);
    }

    public void setGitLimit(int limit) {
        final ConfigKey key = ConfigKey.GIT_LIMIT;

        if (limit < 0) {
            getRepository().remove(key);
        } else {
            getRepository().setInt(key, limit);
        }
    }

    public int getGitLabUsersLimit() {
        return getRepository().getInt(ConfigKey.GITLAB_USERS_LIMIT, -1);
    }

    public void setGitLabUsersLimit(int limit) {
        final ConfigKey key = ConfigKey.GITLAB_USERS_LIMIT;

        if (limit < 0) {
            getRepository().remove(key);
        } else {
            getRepository().setInt(key, limit);
        }
    }

    public int getUpgradeLimit() {
        return getRepository().getInt(ConfigKey.UPGRADE_LIMIT, -1);
    }

    public void setUpgradeLimit(int limit) {
        final ConfigKey key = ConfigKey.UPGRADE_LIMIT;

        if (limit < 0) {
            getRepository().remove(key);
        } else {
            getRepository().setInt(key, limit);
        }
    }

    public void setLicenseKey(@Nullable String licenseKey) {
        final ConfigKey key = ConfigKey.LICENSE_KEY;

        if (licenseKey == null) {
            getRepository().remove(key);
        } else {
            getRepository().setString(key, licenseKey);
        }
    }

    /**
     * Parses each REPOSITORIES list entry into a RepositoryName. The LinkedHashSet keeps list
     * order and drops duplicates.
     */
    @NotNull
    public Set listRepositoryNames() throws TranslatorException {
        final Set result = new LinkedHashSet();

        for (String s : (List<String>) getRepository().getValues(ConfigListKey.REPOSITORIES)) {
            final RepositoryName repositoryName = RepositoryName.parse(s);
            result.add(repositoryName);
        }

        return result;
    }

    /**
     * Keeps registered names that have a data file, skipping those isPending reports.
     */
    @NotNull
    public Set getActiveRepositories() throws TranslatorException {
        final Set result = new LinkedHashSet();
        for (RepositoryName repositoryName : (Set<RepositoryName>) listRepositoryNames()) {
            if (isPending(repositoryName)) {
                continue;
            }
            result.add(repositoryName);
        }

        return result;
    }

    public boolean isRegistered(@NotNull RepositoryName repositoryName) {
        // Compares against the raw list strings, so the name's toString must match the stored text
        // exactly.
        return getRepository().getValues(ConfigListKey.REPOSITORIES).contains(repositoryName.toString());
    }

    /**
     * Listed but without a data file. applyRepository ends this when the repository supplies a
     * non-null data file.
     */
    public boolean isPending(@NotNull RepositoryName repositoryName) {
        return isRegistered(repositoryName) && getDataFile(repositoryName) == null;
    }

    /**
     * Clears every per-repository value except the check date and leaves the name in the
     * REPOSITORIES list. A registered repository is therefore pending afterwards.
     */
    public void resetRepository(@NotNull RepositoryName repositoryName) {
        setDataFile(repositoryName, null);
        setExpiryDate(repositoryName, null);
        
        setTimestamp(repositoryName, -1L);
        setSyncDate(repositoryName, null);
        setCommitCount(repositoryName, -1);

        setCommitterCount(repositoryName, -1);
        setBranchCount(repositoryName, -1);
        
        setTagCount(repositoryName, -1);

        setRevisionLimit(repositoryName, -1);
        setRevisionBase(repositoryName, -1);
    }

    @Nullable
    private Date getCheckDate(RepositoryName repositoryName) throws TranslatorException {
        return getRepository().getDate(ConfigKey.CHECK_DATE.withName(repositoryName.toString()));
    }

    public void setCheckDate(RepositoryName repositoryName, @Nullable Date date) {
        getRepository().setDate(ConfigKey.CHECK_DATE.withName(repositoryName.toString()), date);
    }

    @Nullable
    public File getDataFile(RepositoryName repositoryName) {
        return getRepository().getFile(ConfigKey.DATA_FILE.withName(repositoryName.toString()));
    }

    /**
     * The file is stored as an absolute path, so a relative file is resolved against the working
     * directory at the time of this call.
     */
    public void setDataFile(RepositoryName repositoryName, @Nullable File activeFile) {
        final ConfigKey key = ConfigKey.DATA_FILE.withName(repositoryName.toString());

        if (activeFile == null) {
            getRepository().remove(key);
        } else {
            getRepository().setFile(key, activeFile.getAbsoluteFile());
        }
    }

    @Nullable
    public Date getSyncDate(RepositoryName repositoryName) throws TranslatorException {
        return getRepository().getDate(ConfigKey.SYNC_DATE.withName(repositoryName.toString()));
    }

    public void setSyncDate(RepositoryName repositoryName, @Nullable Date date) {
        getRepository().setDate(ConfigKey.SYNC_DATE.withName(repositoryName.toString()), date);
    }

    public int getCommitCount(RepositoryName repositoryName) {
        return getRepository().getInt(ConfigKey.COMMIT_COUNT.withName(repositoryName.toString()), -1);
    }

    public void setCommitCount(RepositoryName repositoryName, int count) {
        final ConfigKey key = ConfigKey.COMMIT_COUNT.withName(repositoryName.toString());

        if (count < 0) {
            getRepository().remove(key);
        } else {
            getRepository().setInt(key, count);
        }
    }

    public int getCommitterCount(RepositoryName repositoryName) {
        return getRepository().getInt(ConfigKey.COMMITTER_COUNT.withName(repositoryName.toString()), -1);
    }

    public void setCommitterCount(RepositoryName repositoryName, int count) {
        final ConfigKey key = ConfigKey.COMMITTER_COUNT.withName(repositoryName.toString());

        if (count < 0) {
            getRepository().remove(key);
        } else {
            getRepository().setInt(key, count);
        }
    }

    public int getBranchCount(RepositoryName repositoryName) {
        return getRepository().getInt(ConfigKey.BRANCH_COUNT.withName(repositoryName.toString()), -1);
    }

    public void setBranchCount(RepositoryName repositoryName, int count) {
        final ConfigKey key = ConfigKey.BRANCH_COUNT.withName(repositoryName.toString());

        if (count < 0) {
            getRepository().remove(key);
        } else {
            getRepository().setInt(key, count);
        }
    }

    public int getTagCount(RepositoryName repositoryName) {
        return getRepository().getInt(ConfigKey.TAG_COUNT.withName(repositoryName.toString()), -1);
    }

    public void setTagCount(RepositoryName repositoryName, int count) {
        final ConfigKey key = ConfigKey.TAG_COUNT.withName(repositoryName.toString());

        if (count < 0) {
            getRepository().remove(key);
        } else {
            getRepository().setInt(key, count);
        }
    }

    public int getRevisionLimit(RepositoryName repositoryName) {
        return getRepository().getInt(ConfigKey.REVISION_LIMIT.withName(repositoryName.toString()), -1);
    }

    public void setRevisionLimit(RepositoryName repositoryName, int limit) {
        final ConfigKey key = ConfigKey.REVISION_LIMIT.withName(repositoryName.toString());

        if (limit < 0) {
            getRepository().remove(key);
        } else {
            getRepository().setInt(key, limit);
        }
    }

    public void setRevisionBase(RepositoryName repositoryName, int base) {
        final ConfigKey key = ConfigKey.REVISION_BASE.withName(repositoryName.toString());

        if (base < 0) {
            getRepository().remove(key);
        } else {
            getRepository().setInt(key, base);
        }
    }

    public int getRevisionBase(@NotNull RepositoryName repositoryName) {
        return getRepository().getInt(ConfigKey.REVISION_BASE.withName(repositoryName.toString()), -1);
    }

    public void setExpiryDate(@NotNull RepositoryName repositoryName, @Nullable Date expiryDate) {
        getRepository().setDate(ConfigKey.EXPIRY_DATE.withName(repositoryName.toString()), expiryDate);
    }

    @Nullable
    public Date getExpiryDate(@NotNull RepositoryName repositoryName) throws TranslatorException {
        return getRepository().getDate(ConfigKey.EXPIRY_DATE.withName(repositoryName.toString()));
    }

    /**
     * Zero is kept as a valid timestamp; only negative values remove the key, matching
     * getTimestamp's -1L default.
     */
    public void setTimestamp(@NotNull RepositoryName repositoryName, long timestamp) {
        final ConfigKey key = ConfigKey.TIMESTAMP.withName(repositoryName.toString());

        if (timestamp < 0L) {
            getRepository().remove(key);
        } else {
            getRepository().setLong(key, timestamp);
        }
    }

    public long getTimestamp(@NotNull RepositoryName repositoryName) {
        return getRepository().getLong(ConfigKey.TIMESTAMP.withName(repositoryName.toString()), -1L);
    }

}
