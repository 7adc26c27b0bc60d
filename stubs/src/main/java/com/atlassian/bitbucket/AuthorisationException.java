// Stand-in for the host server's API: a permission check failed.
package com.atlassian.bitbucket;

public class AuthorisationException extends RuntimeException {

    public AuthorisationException(String message) {
        super(message);
    }
}
