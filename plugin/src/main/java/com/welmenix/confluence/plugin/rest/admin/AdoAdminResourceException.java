/*
 * Checked exception whose constructors each pass their arguments straight to the matching
 * Exception constructor.
 */
package com.welmenix.confluence.plugin.rest.admin;

public class AdoAdminResourceException extends Exception {
  private static final long serialVersionUID = 3344786881243955073L;

  public AdoAdminResourceException() {
    super();
  }

  public AdoAdminResourceException(String message) {
    super(message);
  }

  public AdoAdminResourceException(String message, Throwable cause) {
    super(message, cause);
  }

  public AdoAdminResourceException(Throwable cause) {
    super(cause);
  }

  /**
   * Protected so only subclasses can turn off suppression or the writable stack trace.
   */
  protected AdoAdminResourceException(
      String message, Throwable cause,
      boolean enableSuppression,
      boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }
}
