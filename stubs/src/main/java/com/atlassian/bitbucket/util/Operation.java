// Stand-in for the host server's API: an operation that may throw E.
package com.atlassian.bitbucket.util;

public interface Operation<T, E extends Throwable> {

    T perform() throws E;
}
