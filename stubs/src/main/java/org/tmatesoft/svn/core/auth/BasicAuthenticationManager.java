// Stand-in for the SVN client library: a user name and password.
package org.tmatesoft.svn.core.auth;

public class BasicAuthenticationManager implements ISVNAuthenticationManager {

    private final String userName;
    private final char[] password;

    public BasicAuthenticationManager(String userName, char[] password) {
        this.userName = userName;
        this.password = password;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public char[] getPassword() {
        return password;
    }
}
