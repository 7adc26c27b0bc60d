// Stand-in for the translation engine: the listener of a configuration run.
package org.tmatesoft.translator.d;

/**
 * Each configuration phase has a started and a completed callback, and some phases report current
 * and total counts in between.
 */
public interface b {

    void historyFetchStarted(g historyInfo);

    void historyEntryFetched(g historyInfo, long revNum, long current, long total);

    void historyFetchCompleted(g historyInfo);

    void historyArrangementStarted(g historyInfo);

    void historyEntryArranged(g historyInfo, long current, long total);

    void historyArrangementCompleted(g historyInfo);

    void pathsDiscoveryStarted();

    void pathsDiscovered(long current, long total);

    void pathsDiscoveryCompleted();

    void pegLookupStarted();

    void pegLookupCompleted(e pegInfo);

    void originLookupStarted();

    void originLookupCompleted(e originInfo);

    void layoutBuildingStarted(l branch);

    void layoutBuilt(l branch, long current, long total);

    void layoutBuildingCompleted(l branch);

    void configurationLayoutGenerationStarted();

    void configurationLayoutGenerationCompleted();
}
