// Stand-in for the host server's API: one page of a result.
package com.atlassian.bitbucket.util;

public interface Page<T> {

    Iterable<T> getValues();

    /** The number of values on this page. */
    int getSize();

    boolean getIsLastPage();

    /** null on the last page */
    PageRequest getNextPageRequest();
}
