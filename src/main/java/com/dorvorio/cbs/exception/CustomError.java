package com.dorvorio.cbs.exception;

import org.springframework.http.HttpStatus;

/**
 * Error model whose string form is the text/plain body of an error response.
 */
public class CustomError {

    private final HttpStatus status;
    private String message;

    public CustomError(HttpStatus status) {
        this.status = status;
    }

    public HttpStatus getStatus() {
        return status;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "CustomError [status=" + status + ", message=" + message + "]";
    }
}
