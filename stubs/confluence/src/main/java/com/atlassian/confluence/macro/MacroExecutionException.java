/** Stand-in for the host program (Confluence): a macro could not render. */
package com.atlassian.confluence.macro;

public class MacroExecutionException extends Exception {
    private static final long serialVersionUID = 1L;

    public MacroExecutionException(String message) {
        super(message);
    }
}
