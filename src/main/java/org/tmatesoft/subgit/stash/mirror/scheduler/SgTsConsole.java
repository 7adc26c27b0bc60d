/*
 * Adapts a console object to the ISgConsole interface by forwarding each call to the wrapped
 * instance. println, error and flush delegate to its methods, and createProcessEnvironment builds
 * a new environment object from that same console and the given options.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler;

import org.tmatesoft.translator.k.n;
import org.tmatesoft.translator.k.s;
import org.tmatesoft.translator.util.p;

public class SgTsConsole implements ISgConsole {

    private final n console;

    public SgTsConsole(n console) {
        this.console = console;
    }

    @Override
    public s createProcessEnvironment(p options) {
        return new s(console, options);
    }

    @Override
    public void println(String format, Object... args) {
        console.b(format, args);
    }

    @Override
    public void error(String format, Object... args) {
        console.e(format, args);
    }

    @Override
    public void flush() {
        console.h();
    }

}
