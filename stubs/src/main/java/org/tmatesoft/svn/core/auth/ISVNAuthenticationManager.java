// Stand-in for the SVN client library: the credentials an SVN operation passes to the svn client.
package org.tmatesoft.svn.core.auth;

public interface ISVNAuthenticationManager {

    String getUserName();

    char[] getPassword();
}
