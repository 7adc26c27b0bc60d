/*
 * Remembers which ReceivePack received which command collection and later finds the pack for a
 * given set of commands. registerReceiveData adds an entry keyed by a weak reference to the pack.
 * getReceivePack scans every entry, drops those whose pack was collected, and prefers an identity
 * match over the best partial match.
 */
package org.tmatesoft.subgit.gerrit;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jgit.transport.ReceivePack;
import org.jetbrains.annotations.Nullable;

public class ReceiveDataCache {

  /**
   * Packs are weakly held, so an entry lapses once its ReceivePack is collected.
   */
  private final Map cache;

  public ReceiveDataCache() {
    cache = new HashMap();
  }

  public void registerReceiveData(ReceivePack receivePack, Collection commands) {
    // WeakReference keeps Object identity equality, so each call adds a new entry even for a pack
    // already registered.
    cache.put(new WeakReference(receivePack), commands);
  }

  @Nullable
  public ReceivePack getReceivePack(Collection commands) {
    // Returns the first live entry whose commands contain every given command by identity. Failing
    // that, it returns the pack matching the most commands by ref name and new id, with the
    // earlier entry in HashMap order winning ties, or null. For example, with entries matching 2
    // and 3 commands, the 3-match pack is returned. An empty commands collection matches the first
    // live entry.
    int maxNumberOfIncludes = 0;
    ReceivePack longestCommon = null;
    for (Iterator iterator = cache.entrySet().iterator(); iterator.hasNext();) {
      Map.Entry entry = (Map.Entry) iterator.next();
      ReceivePack receivePack = (ReceivePack) ((WeakReference) entry.getKey()).get();
      if (receivePack != null) {
        ReceiveData receiveData = new ReceiveData(receivePack, (Collection) entry.getValue());
        if (receiveData.isSame(commands))
          return receiveData.getReceivePack();
        int includes = receiveData.includes(commands);
        if (includes != 0 && (longestCommon == null || includes > maxNumberOfIncludes)) {
          longestCommon = receiveData.getReceivePack();
          maxNumberOfIncludes = includes;
        }
      } else {
        // Removing through the iterator lets cleared entries be pruned mid-scan without a
        // ConcurrentModificationException.
        iterator.remove();
      }
    }

    return longestCommon;
  }
}
