/*
 * Carries one piece of console text tied to a task id and sent to the given destination.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler.message;

public class SgConsoleMessage extends SgClusterMessage {

    private final String text;
    private final long taskId;

    public SgConsoleMessage(String text, String destination, long taskId) {
        super(destination);
        this.text = text;
        this.taskId = taskId;
    }

    public String getText() {
        return text;
    }

    public long getTaskId() {
        return taskId;
    }

}
