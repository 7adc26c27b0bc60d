// Stand-in for the SSH library's logger: the global debug logger switch.
package com.trilead.ssh2.log;

import com.trilead.ssh2.DebugLogger;

public class Logger {

    public static boolean enabled;
    public static DebugLogger logger;
}
