package com.lanralor.core.http;

/**
 * Outcome of one request: status 0 with the response body, or another status with a message.
 */
public class ResponeResult {

    private int status;
    /**
     * Stays null until setResult. It holds the body when status is 0 and the message otherwise.
     */
    private String result;

    public ResponeResult(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
