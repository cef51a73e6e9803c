package com.welmenix.confluence.plugin.macros;

/**
 * Exception thrown when the ADO server answers an export request with 404 (repository, model or
 * artefact not found).
 */
public class NotFoundException extends Exception {
  /**
   * Carries only the message; no cause is attached.
   */
  public NotFoundException(String errorMessage) {
    super(errorMessage);
  }
}
