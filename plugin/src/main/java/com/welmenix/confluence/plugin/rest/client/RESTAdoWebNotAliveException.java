/*
 * Checked exception declared by IRESTClient.isAdoWebAlive; every constructor forwards its
 * arguments to the matching Exception constructor.
 */
package com.welmenix.confluence.plugin.rest.client;

public class RESTAdoWebNotAliveException extends Exception {
  private static final long serialVersionUID = -2813921123968486357L;

  public RESTAdoWebNotAliveException() {
    super();
  }

  /**
   * This public full constructor also lets callers turn off suppression or the writable stack
   * trace.
   */
  public RESTAdoWebNotAliveException(String sMessage, Throwable aCause, boolean bEnableSuppression, boolean bWritableStackTrace) {
    super(sMessage, aCause, bEnableSuppression, bWritableStackTrace);
  }

  public RESTAdoWebNotAliveException(String message, Throwable cause) {
    super(message, cause);
  }

  public RESTAdoWebNotAliveException(String message) {
    super(message);
  }

  public RESTAdoWebNotAliveException(Throwable cause) {
    super(cause);
  }
}
