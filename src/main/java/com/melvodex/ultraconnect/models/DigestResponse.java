package com.melvodex.ultraconnect.models;

import java.io.InputStream;

/**
 * Result of an HTTP digest request: status code, body text and the stream the body was read from.
 */
public class DigestResponse {
    private int responseCode;
    private String response;
    private InputStream responseInputStream;

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public InputStream getResponseInputStream() {
        return responseInputStream;
    }

    public void setResponseInputStream(InputStream responseInputStream) {
        this.responseInputStream = responseInputStream;
    }
}
