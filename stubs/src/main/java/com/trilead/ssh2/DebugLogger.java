// Stand-in for the SSH library's logger: receives the library's debug messages.
package com.trilead.ssh2;

public interface DebugLogger {

    void log(int level, String className, String message);
}
