/*
 * Defines a checked exception for an invalid product, so callers must catch or declare it; it
 * carries only the message it is given.
 */
package com.welmenix.confluence.plugin.cache.exceptions;

public class InvalidProductException extends Exception {
    private static final long serialVersionUID = -2216373337750664578L;

    /**
     * Checked exception for an invalid product.
     */
    public InvalidProductException(String errorMessage) {
        super(errorMessage);
    }

}
