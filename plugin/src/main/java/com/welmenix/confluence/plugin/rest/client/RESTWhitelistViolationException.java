package com.welmenix.confluence.plugin.rest.client;

/**
 * This class is used for exceptions that will be thrown by the REST client.
 *
 */
public class RESTWhitelistViolationException extends RuntimeException
{
  /** Serial ID */
  private static final long serialVersionUID = 9126723968962545848L;

  /**
   * Default constructor of RESTWhitelistViolationException.
   */
  public RESTWhitelistViolationException()
  {
    // This is unchecked, unlike RESTRequestException, so it passes through methods that do not
    // declare it.
    super();
  }

  /**
   * Constructor of RESTWhitelistViolationException for a given error message.
   * @param sMessage Error message
   */
  public RESTWhitelistViolationException(String sMessage)
  {
    super(sMessage);
  }
}
