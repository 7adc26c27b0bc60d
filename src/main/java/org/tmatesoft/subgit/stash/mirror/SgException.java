package org.tmatesoft.subgit.stash.mirror;

/**
 * The add-on's unchecked failure; its message is shown to users as it is.
 */
public class SgException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SgException(String message) {
        super(message);
    }

    private SgException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    /**
     * An SgException is returned as it is; anything else becomes the cause of a new one with the
     * same message.
     */
    public static SgException wrap(Throwable error) {
        return (error instanceof SgException) ? (SgException) error : new SgException(error);
    }
}
