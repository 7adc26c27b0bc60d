// Stand-in for the host server's API: how a run of a job ended.
package com.atlassian.scheduler;

public class JobRunnerResponse {
    private final String text;

    private JobRunnerResponse(String text) {
        this.text = text;
    }

    public static JobRunnerResponse success() {
        return new JobRunnerResponse("success");
    }

    public static JobRunnerResponse aborted(String message) {
        return new JobRunnerResponse("aborted: " + message);
    }

    public static JobRunnerResponse failed(String message) {
        return new JobRunnerResponse("failed: " + message);
    }

    @Override
    public String toString() {
        return text;
    }
}
