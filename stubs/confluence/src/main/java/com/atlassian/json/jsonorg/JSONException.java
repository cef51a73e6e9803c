/** Stand-in for the host program (Confluence): the unchecked error of its json.org-style JSON classes. */
package com.atlassian.json.jsonorg;

public class JSONException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public JSONException(String message) {
        super(message);
    }

    public JSONException(String message, Throwable cause) {
        super(message, cause);
    }
}
