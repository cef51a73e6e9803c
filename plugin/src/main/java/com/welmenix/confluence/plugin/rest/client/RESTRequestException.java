package com.welmenix.confluence.plugin.rest.client;

import com.welmenix.confluence.plugin.EAdoProduct;
import com.welmenix.confluence.plugin.rest.ERequestMethod;

/**
 * This class is used for exceptions that will be thrown by the REST client.
 *
 */
public class RESTRequestException extends Exception
{
  /** Serial ID */
  private static final long serialVersionUID = -2126771998068556010L;
  
  /** Status Code of REST request */
  private final int statusCode;

  /**
   * Returns -1 unless the exception was built with the (String, int) constructor. -1 means no HTTP
   * status is attached.
   */
  public int getStatusCode() {
    return statusCode;
  }

  /**
   * Default constructor of RESTRequestException. Sets statusCode
   * to -1, since no statuscode is given.
   */
  public RESTRequestException() {
    // Every constructor except the one taking a status code sets -1. Callers can test for it to
    // tell failures without a response status from HTTP errors.
    statusCode = -1;
  }

  /**
   * Constructor of RESTRequestException for a given error message.
   * Sets statusCode to -1, since no statuscode is given.
   * @param sMessage Error message
   */
  public RESTRequestException(String sMessage)
  {
    super(sMessage);
    this.statusCode = -1;
  }

  /**
   * Constructor of RESTRequestException for a given error
   * message and statuscode.
   * @param sMessage  Error message
   * @param statusCode Statuscode of REST request
   */
  public RESTRequestException(String sMessage, int statusCode)
  {
    super(sMessage);
    this.statusCode = statusCode;
  }
  
  /**
   * Constructor of RESTRequestException with set Throwable.
   * Sets statusCode to -1, since no statuscode is given.
   * @param aCause Throwable
   */
  public RESTRequestException(Throwable aCause)
  {
    super(aCause);
    this.statusCode = -1;
  }
  
  /**
   * Constructor of RESTRequestException with set Throwable
   * and error message.
   * Sets statusCode to -1, since no statuscode is given.
   * @param sMessage Error message
   * @param aCause Throwable
   */
  public RESTRequestException(String sMessage, Throwable aCause)
  {
    super(sMessage, aCause);
    this.statusCode = -1;
  }
  
  /**
   * Constructor of RESTRequestException with set Throwable, error message
   * enableSuppression parameter and writableStackTrace parameter. Sets statusCode
   * to -1, since no statuscode is given.
   * @param sMessage Error message
   * @param aCause Throwable
   * @param bEnableSuppression Determines in the exception can be suppressed
   * @param bWritableStackTrace Determines if stack trace should be created
   */
  public RESTRequestException(String sMessage, Throwable aCause, 
    boolean bEnableSuppression, boolean bWritableStackTrace)
  {
    super(sMessage, aCause, bEnableSuppression, bWritableStackTrace);
    this.statusCode = -1;
  }
  
  /**
   * Returns an error log for a given REST request data.
   * 
   * @param eMethod The REST request method.
   * @param sPath The path of the request, e.g. /resources/v1/mms/configuration.
   * @param aException The thrown exception.
   * @param eProduct The product which was being used.
   * @return The error log.
   */
  public static String getErrorLog(ERequestMethod eMethod, String sPath, 
    Exception aException, EAdoProduct eProduct)
  {
    // Only the exception's class and message are used; the stack trace is not part of the text. A
    // null message appears as "null".
    return new StringBuffer("Sending REST request: ")
      .append(eProduct.toString()).append(", ").append(eMethod).append(", ").append(sPath)
      .append(" failed! Cause: ").append(aException.getClass()).append(": ")
      .append(aException.getMessage()).toString();
  }
  
  /**
   * Returns an error log for a given REST request data.
   * 
   * @param eMethod The REST request method.
   * @param sPath The path of the request, e.g. /resources/v1/mms/configuration.
   * @param nStatusCode The status code of the response.
   * @param sReasonPhrase The reason phrase of the response.
   * @param eProduct The product which was being used.
   * @return The error log.
   */
  public static String getErrorLog(ERequestMethod eMethod, String sPath, 
    int nStatusCode, String sReasonPhrase, EAdoProduct eProduct)
  {
    // This uses the same prefix and layout as the exception variant, so both kinds of failure read
    // alike in the log. A null reason phrase appears as "null".
    return new StringBuffer("Sending REST request: ")
      .append(eProduct.toString()).append(", ").append(eMethod).append(", ").append(sPath)
      .append(" failed! Status code was: ").append(nStatusCode).append(". Reason: ")
      .append(sReasonPhrase).toString();
  }
}
