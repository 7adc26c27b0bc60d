/*
 * Holds three integer scheduler settings, a maximum runner count, an initial delay and an initial
 * interval, fixed by the constructor and read through getters.
 */
package org.tmatesoft.subgit.stash.mirror.util;

import java.io.Serializable;

public class SgSchedulerOptions implements Serializable {

  private static final long serialVersionUID = 1L;

  private final int maxRunnersCount;
  private final int initialDelay;
  private final int initialInterval;
  
  /**
   * No range checks are made, so zero or negative values are kept as given.
   */
  public SgSchedulerOptions(int maxRunnersCount, int initialDelay,
      int initialInterval) {
    super();
    this.maxRunnersCount = maxRunnersCount;
    this.initialDelay = initialDelay;
    this.initialInterval = initialInterval;
  }

  public int getMaxRunnersCount() {
    return maxRunnersCount;
  }

  public int getInitialDelay() {
    return initialDelay;
  }

  public int getInitialInterval() {
    return initialInterval;
  }
  
}
