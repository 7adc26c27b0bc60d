/*
 * Holds a repository's settings in a JGit Config that is read from one file and written back to
 * it, and gives typed access to the core, detached, branch, per-remote and misc sections. load()
 * must run before any other call, because it is what creates the in-memory Config. The plain
 * setters change only memory until save() writes the whole text back. Checked parse and I/O
 * failures are rethrown unchecked through sneakyThrow. The tracking setters save at once, and the
 * tracking getters reload the file first.
 */
package com.a.a.a.b;

import com.a.a.a.a.MergeInfoException;
import com.a.a.a.a.VcsException;
import com.a.a.a.b.f.Escaper;
import com.a.a.a.c.BranchRef;
import com.a.a.a.c.CoreSettings;
import com.a.a.a.c.DetachedState;
import com.a.a.a.c.DetachedStorage;
import com.a.a.a.c.RemoteRef;
import com.a.a.a.c.RevisionRef;
import com.a.a.a.c.TrackingBinding;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.Config;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RepoConfig implements GitConfig {
  private static final String CORE_SECTION = "core";
  private static final String DETACHED_SECTION = "detached";

  private final File file;

  /**
   * Null until load() runs; every accessor dereferences it.
   */
  private Config config;

  public RepoConfig(File file, Repository repository) {
    this.file = file;
  }

  @Override
  public File getFile() {
    return file;
  }

  @Override
  public Set getSections() {
    // Names of all sections present; isDetached tests membership in this set.
    return config.getSections();
  }

  /**
   * Erasure makes the cast to T a no-op, so the original throwable, checked or not, propagates
   * without a throws clause. The RuntimeException return type lets callers write throw
   * sneakyThrow(...) so that the compiler sees the path end.
   */
  private static <T extends Throwable>
      RuntimeException sneakyThrow(Throwable ex) throws T {
    throw (T) ex;
  }

  @Override
  public void load() {
    try {
      config = new Config();
      FileReader reader = null;
      try {
        // FileReader decodes with the platform default charset, and load() must use the same
        // charset as save().
        reader = new FileReader(file);
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[8192];
        int read;
        // With a non-empty buffer, read returns at least one char or -1 at end of input, so the
        // loop ends only when the file is exhausted.
        while ((read = reader.read(buffer, 0, buffer.length)) > 0) {
          text.append(buffer, 0, read);
        }
        config.fromText(text.toString());
      } catch (FileNotFoundException e) {
        // a missing file leaves the config empty
      } catch (IOException e) {
        // Both I/O and parse failures are wrapped in VcsException; the outer catch then rethrows
        // that exception unchanged.
        throw VcsException.wrap(e);
      } catch (ConfigInvalidException e) {
        throw VcsException.wrap(e);
      } finally {
        FileUtils.close(reader);
      }
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }
  }

  @Override
  public void save() {
    try {
      FileWriter writer = null;
      try {
        // The text is built before the file is opened, so if toText throws, the existing file is
        // left untouched.
        String text = config.toText();
        FileUtils.mkdirs(file.getParentFile());
        // FileWriter truncates the file and encodes with the platform default charset, matching
        // load().
        writer = new FileWriter(file);
        writer.write(text);
      } catch (IOException e) {
        throw VcsException.wrap(e);
      } finally {
        FileUtils.close(writer);
      }
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }
  }

  @Override
  public int getInt(String section, String name, int defaultValue) {
    // Any exception while reading the value, such as text that is not a number, yields
    // defaultValue instead of propagating. The other int, long and boolean getters do the same.
    try {
      return config.getInt(section, name, defaultValue);
    } catch (Exception e) {
      return defaultValue;
    }
  }

  @Override
  public int getInt(String section, @Nullable String subsection, String name, int defaultValue) {
    try {
      return config.getInt(section, subsection, name, defaultValue);
    } catch (Exception e) {
      return defaultValue;
    }
  }

  @Override
  public long getLong(String section, @Nullable String subsection, String name, long defaultValue) {
    try {
      return config.getLong(section, subsection, name, defaultValue);
    } catch (Exception e) {
      return defaultValue;
    }
  }

  @Override
  public boolean getBoolean(String section, String name, boolean defaultValue) {
    try {
      return config.getBoolean(section, name, defaultValue);
    } catch (Exception e) {
      return defaultValue;
    }
  }

  @Override
  public boolean getBoolean(String section, @Nullable String subsection, String name,
                            boolean defaultValue) {
    try {
      return config.getBoolean(section, subsection, name, defaultValue);
    } catch (Exception e) {
      return defaultValue;
    }
  }

  @Override
  public String getString(String section, @Nullable String subsection, String name) {
    // JGit returns null for an absent key; the getters below rely on that to detect unset values.
    return config.getString(section, subsection, name);
  }

  @Override
  public Set getSubsections(String section) {
    return config.getSubsections(section);
  }

  @Override
  public void setInt(String section, @Nullable String subsection, String name, int value) {
    config.setInt(section, subsection, name, value);
  }

  @Override
  public void setLong(String section, @Nullable String subsection, String name, long value) {
    config.setLong(section, subsection, name, value);
  }


  @Override
  public void setBoolean(String section, @Nullable String subsection, String name, boolean value) {
    config.setBoolean(section, subsection, name, value);
  }

  @Override
  public void setString(String section, @Nullable String subsection, String name, String value) {
    config.setString(section, subsection, name, value);
  }

  @Override
  public void unset(String section, String subsection, String name) {
    config.unset(section, subsection, name);
  }

  @Override
  public void unsetSection(String section, @Nullable String subsection) {
    config.unsetSection(section, subsection);
  }

  @Override
  public void setStringList(final String section, final String subsection,
                            final String name, final List values) {
    config.setStringList(section, subsection, name, values);
  }

  @Override
  public String[] getStringList(final String section, final String subsection, final String name) {
    return config.getStringList(section, subsection, name);
  }


  @Override
  public String getText() {
    return config.toText();
  }

  @Override
  public void setText(String text) {
    try {
      // Parses into the already loaded Config, so load() must have run. Invalid text escapes
      // unchecked as ConfigInvalidException.
      config.fromText(text);
    } catch (ConfigInvalidException e) {
      throw sneakyThrow(e);
    }
  }

  @Override
  public String toString() {
    return config.toString();
  }


  //-----------------------------------------------------------------------------------------
  // SVN core settings
  //-----------------------------------------------------------------------------------------

  public void setCoreSettings(@NotNull CoreSettings settings) {
    // Writes all six core keys in memory only; none of them reaches the file until save().
    setBoolean(CORE_SECTION, null, "processExternals", settings.isProcessExternals());
    setBoolean(CORE_SECTION, null, "processIgnores", settings.isProcessIgnores());
    setBoolean(CORE_SECTION, null, "processEols", settings.isProcessEols());
    setBoolean(CORE_SECTION, null, "processTags", settings.isProcessTags());
    setBoolean(CORE_SECTION, null, "processOtherProperties", settings.isProcessOtherProperties());
    setInt(CORE_SECTION, null, "gitSvnAttributesThreshold", settings.getGitSvnAttributesThreshold());
  }

  public boolean isProcessExternals() {
    return getBoolean(CORE_SECTION, null, "processExternals", false);
  }

  public boolean isProcessIgnores() {
    return getBoolean(CORE_SECTION, null, "processIgnores", false);
  }

  public CoreSettings getCoreSettings() {
    return new CoreSettings(isProcessExternals(), isProcessIgnores(), isProcessEols(),
                            isProcessTags(), isProcessOtherProperties(), getGitSvnAttributesThreshold());
  }


  public boolean isProcessEols() {
    return getBoolean(CORE_SECTION, null, "processEols", false);
  }

  public boolean isProcessTags() {
    return getBoolean(CORE_SECTION, null, "processTags", false);
  }

  public boolean isProcessOtherProperties() {
    return getBoolean(CORE_SECTION, null, "processOtherProperties", false);
  }

  public int getGitSvnAttributesThreshold() {
    // A missing or unparsable threshold falls back to CoreSettings.Defaults, while the boolean
    // flags fall back to false.
    return getInt(CORE_SECTION, null, "gitSvnAttributesThreshold",
        CoreSettings.Defaults.getGitSvnAttributesThreshold());
  }

  //-----------------------------------------------------------------------------------------
  // Detached status
  //-----------------------------------------------------------------------------------------

  public boolean isDetached() {
    // Detached state is signalled by the presence of the section alone, so clearDetached drops the
    // whole section rather than single keys.
    return getSections().contains(DETACHED_SECTION);
  }

  public void clearDetached() {
    unsetSection(DETACHED_SECTION, null);
  }

  public void setDetached(final RemoteRef remote, final TrackingBinding branch,
                          final long revisionAsNumber) {
    // Each value is stored through toString and read back by the matching constructor or parse
    // call in the getters below.
    setString(DETACHED_SECTION, null, "detachedBranch", branch.toString());
    setString(DETACHED_SECTION, null, "detachedRemote", remote.toString());
    setLong(DETACHED_SECTION, null, "detachedRevision", revisionAsNumber);
  }

  public void setDetachedCommit(RevisionRef commit) {
    setString(DETACHED_SECTION, null, "detachedCommit", commit.toString());
  }

  public void setDetachedState(DetachedState state) {
    setString(DETACHED_SECTION, null, "detachedState", state.toString());
  }

  /**
   * Gets remote which stores detached data
   */
  @Nullable
  public RemoteRef getDetachedRemote() {
    final String detachedRemote = getString(DETACHED_SECTION, null, "detachedRemote");
    // An absent key gives null without constructing a RemoteRef.
    return detachedRemote == null ? null : new RemoteRef(detachedRemote);
  }

  /**
   * Gets remote repository revision on which current repository is detached
   */
  public long getDetachedRevision() {
    // Returns -1 when the key is absent or not a number.
    return getLong(DETACHED_SECTION, null, "detachedRevision", -1);
  }

  @Nullable
  public DetachedState getDetachedState() {
    final String state = getString(DETACHED_SECTION, null, "detachedState");
    // An absent key gives null without calling parse.
    return state == null ? null : DetachedState.parse(state);
  }

  @Nullable
  public RevisionRef getDetachedCommit() throws MergeInfoException {
    String commit = getString(DETACHED_SECTION, null, "detachedCommit");
    if (commit == null) {
      return null;
    } else {
      return RevisionRef.parse(commit);
    }
  }

  //-----------------------------------------------------------------------------------------
  // Branches
  //-----------------------------------------------------------------------------------------

  public Collection getBranches() {
    // Each subsection name under "branch" is a short branch name, the same key that setTracking
    // writes under.
    Set subsections = getSubsections("branch");
    Collection branches = new ArrayList();
    for (String subsection : (Set<String>) subsections) {
      branches.add(BranchRef.fromShortName(subsection));
    }
    return branches;
  }

  public Set getNames(String section, String subsection) {
    return config.getNames(section, subsection);
  }

  //-----------------------------------------------------------------------------------------
  // Remote settings [svn-remote-settings]
  //-----------------------------------------------------------------------------------------

  public long getMinimalRevision(final RemoteRef remote) {
    // Per-remote settings live in a subsection named by remote.toString(); -1 means no minimal
    // revision is stored.
    return getLong("svn-remote-settings", remote.toString(), "minimalRevision", -1);
  }

  public void setMinimalRevision(final RemoteRef remote, final long minimalRevision) {
    setLong("svn-remote-settings", remote.toString(), "minimalRevision", minimalRevision);
  }

  public DetachedStorage loadDetachedFrom(DetachedStorage storage) throws MergeInfoException {
    // The storage reads and writes the live Config directly, so its changes reach the file only on
    // save().
    storage.loadFrom(config, DETACHED_SECTION, null);
    return storage;
  }

  public void saveDetachedTo(DetachedStorage storage) {
    storage.saveTo(config, DETACHED_SECTION, null);
  }

  @Nullable
  public TrackingBinding getDetachedBranch(final RemoteRef remote) {
    return TrackingBinding.parse(getString(DETACHED_SECTION, null, "detachedBranch"));
  }

  public String toEscapedString(boolean glueConfigLines) {
    String text = toString();
    if (glueConfigLines) {
      // Escaping applies only when glueConfigLines is set; otherwise the plain toString text is
      // returned.
      text = Escaper.escape(text);
    }
    return text;
  }

  //-----------------------------------------------------------------------------------------
  // Tracking settings
  //-----------------------------------------------------------------------------------------

  public void setTracking(BranchRef branch, RemoteRef remote, BranchRef trackedBranch) {
    String branchShortName = branch.getShortName();
    // The tracked branch is stored by full name, but the subsection is keyed by the local branch's
    // short name; getTrackedBranch and getBranches read it the same way.
    setString("branch", branchShortName, "tracks", trackedBranch.getFullName());
    setString("branch", branchShortName, "remote", remote.toString());
    // Writes to disk at once, unlike the plain setters.
    save();
  }

  public void unsetTracking(@NotNull BranchRef trackedBranch) {
    String trackedName = trackedBranch.getFullName();
    Set branches = getSubsections("branch");
    // Clears every branch that tracks the given one, so several local branches can be untracked in
    // one call. A branch with no tracks key gives null, which never equals trackedName.
    for (String branchName : (Set<String>) branches) {
      String tracks = getString("branch", branchName, "tracks");
      if (trackedName.equals(tracks)) {
        removeBranchEntries(branchName);
      }
    }
    save();
  }

  public void removeBranch(BranchRef branch) {
    removeBranchEntries(branch.getShortName());
    save();
  }

  @Nullable
  public RemoteRef getBranchRemote(BranchRef branch) {
    // Rereads the file, which replaces the in-memory Config, so any change not yet saved is lost.
    // getTrackedBranch does the same.
    load();
    String url = getString("branch", branch.getShortName(), "remote");
    return url == null ? null : new RemoteRef(url);
  }

  @Nullable
  public BranchRef getTrackedBranch(BranchRef branch) {
    load();
    String tracks = getString("branch", branch.getShortName(), "tracks");
    return tracks == null ? null : BranchRef.fromFullName(tracks);
  }

  private void removeBranchEntries(String branch) {
    // Removes only the two tracking keys, so other keys under the branch survive.
    unset("branch", branch, "tracks");
    unset("branch", branch, "remote");

    Set names = getNames("branch", branch);
    // The subsection itself is dropped only when no names remain; a null set counts as empty.
    if (names == null || names.size() == 0) {
      unsetSection("branch", branch);
    }
  }


  //-----------------------------------------------------------------------------------------
  // Snapshot settings
  //-----------------------------------------------------------------------------------------

  public boolean isSnapshot(RemoteRef remote) {
    // Defaults to false when the key is absent or unparsable.
    return getBoolean("svn-remote-settings", remote.toString(), "snapshot", false);
  }

  public void setSnapshot(RemoteRef remote, boolean snapshot) {
    setBoolean("svn-remote-settings", remote.toString(), "snapshot", snapshot);
  }

  //-----------------------------------------------------------------------------------------
  // Paths settings
  //-----------------------------------------------------------------------------------------

  public List getSkipPaths(RemoteRef remote) {
    // JGit returns an empty array for an absent key, so this yields an empty list. Arrays.asList
    // gives a fixed-size list, so callers cannot add to it. The include and exclude getters behave
    // the same way.
    return Arrays.asList(getStringList("svn-remote-settings", remote.toString(), "skip"));
  }

  public void setSkipPaths(RemoteRef remote, List values) {
    // Replaces every existing value of the key with the given list, in memory only.
    setStringList("svn-remote-settings", remote.toString(), "skip", values);
  }

  public List getIncludePaths(RemoteRef remote) {
    return Arrays.asList(getStringList("svn-remote-settings", remote.toString(), "includePath"));
  }

  public void setIncludePaths(RemoteRef remote, List values) {
    setStringList("svn-remote-settings", remote.toString(), "includePath", values);
  }

  public List getExcludePaths(RemoteRef remote) {
    return Arrays.asList(getStringList("svn-remote-settings", remote.toString(), "excludePath"));
  }

  public void setExcludePaths(RemoteRef remote, List values) {
    setStringList("svn-remote-settings", remote.toString(), "excludePath", values);
  }

  //-----------------------------------------------------------------------------------------
  // [misc] section
  //-----------------------------------------------------------------------------------------

  public String getProgramCreationVersion() {
    // Returns null when the key is unset.
    return getString("misc", null, "program-creation-version");
  }

  public void setProgramCreationVersion(String programCreationVersion) {
    setString("misc", null, "program-creation-version", programCreationVersion);
  }

  public int getSmartgitFormat() {
    // Both format numbers default to 0 when absent or unparsable.
    return getInt("misc", null, "smartgitFormat", 0);
  }

  public void setSmartgitFormat(int smartgitFormat) {
    setInt("misc", null, "smartgitFormat", smartgitFormat);
  }

  public int getSubgitFormat() {
    return getInt("misc", null, "subgitFormat", 0);
  }

  public void setSubgitFormat(int subgitFormat) {
    setInt("misc", null, "subgitFormat", subgitFormat);
  }

  public String getGitPath() {
    return getString("misc", null, "gitPath");
  }

  public void setGitPath(String gitPath) {
    // Like the other plain setters, this reaches the file only after save().
    setString("misc", null, "gitPath", gitPath);
  }

}
