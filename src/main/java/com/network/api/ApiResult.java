package com.network.api;

/**
 * Status code and body of one ApiClient call; the code is -1 when no answer came.
 */
public class ApiResult {
    private final int statusCode;
    /**
     * Null both when no answer came and when the reply had no body.
     */
    private final String body;

    public ApiResult(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }
}
