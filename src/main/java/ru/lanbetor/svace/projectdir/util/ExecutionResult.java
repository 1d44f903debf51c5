/*
 * Holds a run's status and its text, storing null text as an empty string.
 */
package ru.lanbetor.svace.projectdir.util;

public class ExecutionResult {

    public enum Status {
        SUCCESS,
        FAILURE,
        INTERRUPTED;
    }

    Status status;

    String data;

    public ExecutionResult(Status status, String data) {
        this.status = status;
        if (data == null) {
            data = "";
        }
        this.data = data;
    }

    public Status status() {
        return status;
    }

    public String getData() {
        return data;
    }
}
