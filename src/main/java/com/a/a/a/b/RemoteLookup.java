/*
 * Computes two remotes for a repository and branch, a configured one and a resolved one, and
 * stores them in fields. Both public getters go through ensureLoaded, which calls resolve while
 * the initialized flag is false, and resolve fills both fields. When the branch store is empty,
 * the remote comes from config. Otherwise it comes from branch info. Either way, the result is
 * handed to the repository's resolver.
 */
package com.a.a.a.b;

import com.a.a.a.a.VcsException;
import com.a.a.a.c.BranchRef;
import com.a.a.a.c.MetadataRef;
import com.a.a.a.c.RemoteRef;
import com.a.a.a.c.RevisionRef;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the svn remote from the metadata of a branch, or from the single configured remote when
 * the repository has no branches.
 */
public class RemoteLookup {

  /**
   * Config section whose subsections hold each remote's url key.
   */
  public static final String REMOTE_NAME = "remote";

  private final Repository repository;
  private final BranchRef branch;
  /**
   * The remote read from config or branch metadata. resolvedRemote holds what the resolver made of
   * it, and either can be null.
   */
  private MetadataRef configuredRemote;
  private MetadataRef resolvedRemote;
  private boolean initialized;
  /**
   * Passed unchanged as the second argument to every resolver call.
   */
  private boolean strict;

  public RemoteLookup(Repository repository, boolean strict) {
    // Uses BranchRef.DEFAULT as the branch whose revision is looked up.
    this(repository, BranchRef.DEFAULT, strict);
  }

  public RemoteLookup(Repository repository, BranchRef branch, boolean strict) {
    this.repository = repository;
    this.strict = strict;
    initialized = false;
    this.branch = branch;
  }

  @Nullable
  public MetadataRef getConfiguredRemote() {
    ensureLoaded();
    return configuredRemote;
  }

  @Nullable
  public MetadataRef getResolvedRemote() {
    ensureLoaded();
    return resolvedRemote;
  }

  private void ensureLoaded() {
    if (initialized) {
      return;
    }
    resolve();
  }

  private void resolve() {
    // With no branch names, the remote is taken from config; otherwise it comes from the metadata
    // of the branch's revision.
    if (repository.getRefStore().getBranchNames()
        .size() == 0) {
      resolveFromConfig();
    } else {
      resolveFromBranch();
    }
  }

  private void resolveFromConfig() {
    configuredRemote = findConfiguredUrl();
    // A VcsException only clears resolvedRemote, so configuredRemote keeps the url already found.
    try {
      resolvedRemote = resolveSvnRemote(configuredRemote);
    } catch (VcsException ex) {
      resolvedRemote = null;
    }
  }

  @Nullable
  private MetadataRef findConfiguredUrl() {
    Set remoteNames = repository.getConfig().getSubsections(REMOTE_NAME);
    // Zero or several remote subsections give null; only a single one is used.
    if (hasSingleElement(remoteNames)) {
      String name = firstElement(remoteNames);
      String url = repository.getConfig().getString(REMOTE_NAME, name, "url");
      return url == null ? null : urlToRemote(url);
    }
    return null;
  }

  @NotNull
  private String firstElement(@NotNull Collection collection) {
    Iterator iterator = collection.iterator();
    // Precondition: the collection is not empty.
    Preconditions.checkState(iterator.hasNext());
    return (String) iterator.next();
  }

  private boolean hasSingleElement(Collection collection) {
    return collection.size() == 1;
  }

  @Nullable
  private MetadataRef urlToRemote(@NotNull String url) {
    if (isSshUrl(url)) {
      return MetadataRef.of("svn+" + url);
    }
    if (isHttpUrl(url)) {
      return MetadataRef.of(url);
    }
    return null;
  }

  private boolean isHttpUrl(@NotNull String url) {
    return url.startsWith("http://") || url.startsWith("https://");
  }

  private boolean isSshUrl(@NotNull String url) {
    return url.startsWith("ssh://");
  }

  private void resolveFromBranch() {
    RevisionRef revision = repository.resolveRevision(branch);
    BranchInfo info = repository.getBranchInfo(revision);
    // prepare runs before the request and metadata ref are read from the branch info.
    info.prepare();
    ResolveRequest request = info.getResolveRequest();
    configuredRemote = info.getMetadataRef();
    resolvedRemote = resolveRemote(request);
  }

  @Nullable
  private MetadataRef resolveRemote(@NotNull ResolveRequest request) {
    return repository.getResolver(request).resolve(true, strict);
  }

  @Nullable
  private MetadataRef resolveSvnRemote(@Nullable MetadataRef remote) {
    // A null remote, such as one from a missing or unsupported url, gives null without calling the
    // resolver.
    if (remote == null) {
      return null;
    }
    final ResolveRequest request = new ResolveRequest(RemoteRef.DEFAULT, remote,
                                                      Refspecs.DEFAULT, null, null, false);
    // The config path passes false as the first resolve argument, while resolveRemote passes true.
    return repository.getResolver(request).resolve(false, strict);
  }

}
