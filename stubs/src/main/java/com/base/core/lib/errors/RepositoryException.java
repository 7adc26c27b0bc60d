// Stand-in for the core library that the engine's logging calls: a failure to read or write a repository file.
package com.base.core.lib.errors;

/**
 * Failure to read or write a file of a repository or its area.
 */
public class RepositoryException extends Exception {

  private static final long serialVersionUID = 1L;

  public RepositoryException(String message, Throwable cause) {
    super(message, cause);
  }

}
