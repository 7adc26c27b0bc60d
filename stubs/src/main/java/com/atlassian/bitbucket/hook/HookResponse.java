// Stand-in for the host server's API: the pushing client's output streams.
package com.atlassian.bitbucket.hook;

import java.io.PrintWriter;

public interface HookResponse {

    PrintWriter out();

    PrintWriter err();
}
