package com.welmenix.confluence.plugin.servlet.exceptions;

/**
 * Checked, thrown when a forwarded path contains no repository ID.
 */
public class NoRepoIdInPathException extends Exception {
    private static final long serialVersionUID = -5817253326408913742L;

    public NoRepoIdInPathException(String errorMessage) {
        super(errorMessage);
    }

}
