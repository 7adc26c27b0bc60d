// Stand-in for the translation engine: what it polls for cancellation.
package org.tmatesoft.translator.m;

public interface a_2 {

    /** Throws org.tmatesoft.translator.util.a once the task is cancelled. */
    void checkCancelled();
}
