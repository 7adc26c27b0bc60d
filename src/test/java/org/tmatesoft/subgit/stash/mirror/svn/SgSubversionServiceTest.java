/*
 * Checks the text that getErrorMessage returns for each kind of failure. For an SVNException, the
 * first error's text is kept without its "svn: Exxxxxx:" prefix, together with following lines
 * that carry no such prefix. An SgException gives its message unchanged, and a wrapped exception
 * gives the cause's message. Any other exception gives its message followed by its stack trace.
 */
package org.tmatesoft.subgit.stash.mirror.svn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;
import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.svn.core.SVNException;

/**
 * The error messages that the servlet answers: SVN's without their codes, the add-on's as they are, others with
 * their stack trace.
 */
public class SgSubversionServiceTest {

    @Test
    public void errorMessages() {
        SgSubversionService service = new SgSubversionService();
        // The second, coded line of the chained error is dropped; only the first error's text
        // remains.
        assertEquals("Unable to connect to a repository at URL 'svn://h/r'", service.getErrorMessage(new SVNException(
                "svn: E170013: Unable to connect to a repository at URL 'svn://h/r'\nsvn: E000111: Connection refused")));
        // The hook's output line has no error code, so it stays part of the message after the
        // newline.
        assertEquals("Commit blocked by pre-commit hook (exit code 1) with output:\nno commits on Sunday", service.getErrorMessage(
                new SVNException("svn: E165001: Commit blocked by pre-commit hook (exit code 1) with output:\nno commits on Sunday")));
        assertEquals("SVN URL is not set", service.getErrorMessage(new SgException("SVN URL is not set")));
        // The wrapped IOException's own message comes back, not a text built around it.
        assertEquals("disk full", service.getErrorMessage(SgException.wrap(new IOException("disk full"))));

        String other = service.getErrorMessage(new IllegalStateException("broken"));
        // The trace must hold a frame of this test class, which shows that the full stack is
        // printed.
        assertTrue(other, other.startsWith("broken") && other.contains("\tat " + getClass().getName()));
        String noMessage = service.getErrorMessage(new NullPointerException());
        // With no message at all, the text begins with the exception's class name.
        assertTrue(noMessage, noMessage.startsWith("java.lang.NullPointerException") && noMessage.contains("\tat "));
    }
}
