package org.tmatesoft.subgit.gerrit;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.jgit.transport.ReceivePack;
import org.jetbrains.annotations.Nullable;

public class ReceiveDataCache {

  /**
   * Weakly held, so an entry lapses once its ReceiveData is collected.
   */
  private final Set cache;

  public ReceiveDataCache() {
    cache = new HashSet();
  }

  public void registerReceiveData(ReceivePack receivePack, Collection commands) {
    cache.add(new WeakReference(new ReceiveData(receivePack, commands)));
  }

  @Nullable
  public ReceivePack getReceivePack(Collection commands) {
    int maxNumberOfIncludes = 0;
    ReceivePack longestCommon = null;
    // An identity match wins at once. Otherwise the pack with the most matches is kept, and ties
    // keep the first one found. Cleared references are pruned here.
    for (Iterator iterator = cache.iterator(); iterator.hasNext();) {
      WeakReference weakReference = (WeakReference) iterator.next();
      ReceiveData receiveData = (ReceiveData) weakReference.get();
      if (receiveData != null) {
        boolean same = receiveData.isSame(commands);
        if (same)
          return receiveData.getReceivePack();
        int includes = receiveData.includes(commands);
        if (includes != 0 && (longestCommon == null || includes > maxNumberOfIncludes)) {
          longestCommon = receiveData.getReceivePack();
          maxNumberOfIncludes = includes;
        }
      } else {
        iterator.remove();
      }
    }

    // Null when no live entry matches.
    return longestCommon;
  }
}
