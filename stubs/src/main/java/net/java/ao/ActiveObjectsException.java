// Stand-in for the host server's API: a failure of the entity store.
package net.java.ao;

public class ActiveObjectsException extends RuntimeException {

    public ActiveObjectsException(String message) {
        super(message);
    }
}
