/** Stand-in for the host program (Confluence): the user directory failed. */
package com.atlassian.user;

public class EntityException extends Exception {
    private static final long serialVersionUID = 1L;

    public EntityException(String message) {
        super(message);
    }
}
