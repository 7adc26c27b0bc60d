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
