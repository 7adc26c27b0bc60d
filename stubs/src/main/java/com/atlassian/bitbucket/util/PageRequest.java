// Stand-in for the host server's API: which page to read.
package com.atlassian.bitbucket.util;

public interface PageRequest {

    int getStart();

    int getLimit();
}
