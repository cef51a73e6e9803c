package com.welmenix.confluence.plugin.servlet;

import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.welmenix.confluence.plugin.rest.ERequestMethod;

import java.io.IOException;
import java.net.URI;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Abstract servlet that handles all request HTTP types at point.
 *
 */
public abstract class AdoBaseServlet extends HttpServlet
{
	private static final long serialVersionUID = 1147651027383241638L;
	
	/**
	 * These are set once in the constructor and then shared by all requests, since one servlet
	 * instance serves concurrent requests.
	 */
	protected final UserManager m_aUserManager;
  protected final LoginUriProvider m_aLoginUriProvider;
  protected final SpacePermissionManager m_aSpacePermissionManager;
  
  /**
   * Constructor of this servlet.
   * 
   * @param aUserManager The user manager which is needed to determine if the the used is authorized.
   * @param aLoginUrlProvider The login URL provider which is needed for redirect to the login page.
   * @param aSpacePermissionManager The space permission manager.
   */
  public AdoBaseServlet(final UserManager aUserManager, 
    final LoginUriProvider aLoginUrlProvider, 
    final SpacePermissionManager aSpacePermissionManager)
  {
    m_aUserManager = aUserManager;
    m_aLoginUriProvider = aLoginUrlProvider;
    m_aSpacePermissionManager = aSpacePermissionManager;
  }
  
  /**
   * Reconstructs the URI.
   * 
   * @param aRequest The HTTP request.
   * @return The URI.
   */
  protected static URI getUri(final HttpServletRequest aRequest) {
    // getRequestURL returns a new buffer per call, so appending here leaves the request untouched.
    // The query is kept so the login page can send the user back to the exact URL.
    final StringBuffer builder = aRequest.getRequestURL();
    if (aRequest.getQueryString() != null)
    {
      builder.append("?");
      builder.append(aRequest.getQueryString());
    }
    
    // URI.create throws IllegalArgumentException for characters not allowed in a URI, such as a
    // raw space in the query.
    return URI.create(builder.toString());
  }
    
  /**
   * Processes an HTTP Request.
   * 
   * @param eMethod The HTTP request type.
   * @param aRequest The HTTP request.
   * @param aResponse The HTTP response.
   * @exception IOException 
   *            A problem occurred while handling the HTTP request.
   */
  protected abstract void processRequest(final ERequestMethod eMethod,
    final HttpServletRequest aRequest, final HttpServletResponse aResponse) 
    throws IOException;
  
  /**
   * Processes a GET request.
   * 
   * @param aRequest The HTTP request.
   * @param aResponse The HTTP response.
   * @exception ServletException A problem occurred while handling the request.
   * @exception IOException Some other problem occurred.
   */
  @Override
  protected void doGet(final HttpServletRequest aRequest,
    final HttpServletResponse aResponse) throws ServletException,
    IOException {
    // All four verbs go through processRequest with their method tag, so subclasses decide per
    // method. HEAD reaches here through HttpServlet's default, which calls doGet.
    processRequest(ERequestMethod.GET, aRequest, aResponse);
  }
  
  /**
    * Processes a POST request.
    * 
    * @param aRequest The HTTP request.
    * @param aResponse The HTTP response.
    * @exception ServletException A problem occurred while handling the request.
    * @exception IOException Some other problem occurred.
    */
  @Override
  protected void doPost(final HttpServletRequest aRequest,
    final HttpServletResponse aResponse) throws ServletException,
     IOException {
    processRequest(ERequestMethod.POST, aRequest, aResponse);
  }
  
  /**
    * Processes a DELETE request.
    * 
    * @param aRequest The HTTP request.
    * @param aResponse The HTTP response.
    * @exception ServletException A problem occurred while handling the request.
    * @exception IOException Some other problem occurred.
    */
  @Override
  protected void doDelete(final HttpServletRequest aRequest,
    final HttpServletResponse aResponse) throws ServletException,
     IOException {
    processRequest(ERequestMethod.DELETE, aRequest, aResponse);
  }
  
  /**
    * Processes a PUT request.
    * 
    * @param aRequest The HTTP request.
    * @param aResponse The HTTP response.
    * @exception ServletException A problem occurred while handling the request.
    * @exception IOException Some other problem occurred.
    */
  @Override
  protected void doPut(final HttpServletRequest aRequest,
    final HttpServletResponse aResponse) throws ServletException,
     IOException {
    processRequest(ERequestMethod.PUT, aRequest, aResponse);
  }
  
  /**
   *  Redirects an unknown user to the login page.
   * 
   * @param aRequest The HTTP request.
   * @param aResponse The HTTP response.
   * 
   * @exception IOException A problem occurred while doing a redirect.
   */
  protected void redirectToLogin(final HttpServletRequest aRequest,
    final HttpServletResponse aResponse) throws IOException {
    // toASCIIString percent-encodes non-ASCII characters so the redirect location stays ASCII.
    aResponse.sendRedirect(m_aLoginUriProvider.getLoginUri(getUri(aRequest)).toASCIIString());
  }

  /**
   * Returns the user manager.
   * @return the user manager currently stored
   */
  public UserManager getUserManager() {
    return m_aUserManager;
  }

  /**
   * LoginUriProvider method to get the current URI Provider.
   * @return the LoginUriProvider
   */
  public LoginUriProvider getLoginUriProvider() {
    return m_aLoginUriProvider;
  }
}
