package com.welmenix.confluence.plugin.macros;

/**
 * Exception thrown when the repository cannot be found while requesting the repository or the
 * search data during export of the model list.
 */
public class NotFoundException extends Exception {
  /**
   * Carries only the message; no cause is attached.
   */
  public NotFoundException(String errorMessage) {
    super(errorMessage);
  }
}
