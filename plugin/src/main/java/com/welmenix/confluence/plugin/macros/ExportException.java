package com.welmenix.confluence.plugin.macros;

/**
 * Exception thrown when the ADO server answers an export request with a status other than 200 or
 * 404 (a 404 gives NotFoundException instead).
 */
public class ExportException extends Exception {
  private static final long serialVersionUID = 4383512675018810421L;

  /**
   * Carries only the message; no cause is attached.
   */
  public ExportException(String errorMessage) {
    super(errorMessage);
  }
}
