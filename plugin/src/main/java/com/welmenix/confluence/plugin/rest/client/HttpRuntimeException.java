/*
 * Unchecked exception HttpUtil throws to wrap request failures and to signal a reached pool
 * threshold.
 */
package com.welmenix.confluence.plugin.rest.client;

public class HttpRuntimeException extends RuntimeException {

    public HttpRuntimeException(String msg) {
        super(msg);
    }

    public HttpRuntimeException(String msg, Throwable throwable) {
        super(msg, throwable);
    }

}
