// Stand-in for the translation engine: the listener of a sync.
package org.tmatesoft.translator.i;

/**
 * Each callback does nothing by default; override only needed events.
 */
public interface a {

    default void startTranslation(j message) {
    }

    default void onProgressRange(g message) {
    }

    default void onTranslation(p message) {
    }

    default void onSkipCommit(h message) {
    }

    default void startConflictResolution(i message) {
    }

    default void doneConflictResolution(f message) {
    }

    default void doneTranslation(o message) {
    }

    default void syncDone(k message) {
    }

    default void failedTranslation(o message, Throwable error) {
    }
}
