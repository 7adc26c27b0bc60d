/*
 * Contract for printing formatted lines and errors, flushing output, and creating an environment
 * from settings.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler;

import org.tmatesoft.translator.k.s;
import org.tmatesoft.translator.util.p;

public interface ISgConsole {
  s createProcessEnvironment(p settings);

  void println(String format, Object... params);

  void error(String format, Object... params);

  void flush();
}
