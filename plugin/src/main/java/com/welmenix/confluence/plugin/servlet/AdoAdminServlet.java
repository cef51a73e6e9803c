package com.welmenix.confluence.plugin.servlet;

import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.welmenix.confluence.plugin.ProductLoader;
import com.welmenix.confluence.plugin.rest.ERequestMethod;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* Servlet implementation class AdoAdminServlet.
*/
public class AdoAdminServlet extends AdoBaseServlet {
  private static final long serialVersionUID = -2802042667433696774L;
  private static final Logger LOG = LoggerFactory.getLogger(AdoAdminServlet.class);

  /**
  * Constructor of this servlet.
  * 
  * @param aUserManager The user manager which is needed to determine if the the used is authorized.
  * @param aLoginUriProvider The login URL provider which is needed for redirect to the login page.
  * @param spacePermissionManager The space permission manager.
  */
  public AdoAdminServlet(final UserManager aUserManager,
                         final LoginUriProvider aLoginUriProvider,
                         final SpacePermissionManager spacePermissionManager) {
      super(aUserManager, aLoginUriProvider, spacePermissionManager);
  }

  @Override
  protected void processRequest(final ERequestMethod eMethod,
                                final HttpServletRequest aRequest,
                                final HttpServletResponse aResponse) throws IOException {
    // Anonymous requests give a null profile and fall through to the login redirect.
    final UserProfile aRemoteUser = m_aUserManager.getRemoteUser(aRequest);
    // Admin page must be accessible only for known users (e.g. not anonymous)
    // who are also Confluence admins.
    if (aRemoteUser != null &&
        aRemoteUser.getUsername() != null &&
        m_aUserManager.isAdmin(aRemoteUser.getUserKey())) {
        // The method is checked only after the admin check. Non-admins are redirected whatever the
        // method, while admins get 404 for anything but GET.
        if(eMethod != ERequestMethod.GET) {
          aResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
          return;
        }

        final Map aContextMap = MacroUtils.defaultVelocityContext();
        
        String product = ProductLoader.getProduct();        
        // The template path depends on the product name. For example, "adoit" loads
        // com/welmenix/confluence/plugin/adoit/templates/AdminPage.vm, so each product needs its own
        // template there.
        final String sTemplate = "com/welmenix/confluence/plugin/" + product + "/templates/AdminPage.vm";
        final String sResult = VelocityUtils.getRenderedTemplate(sTemplate, aContextMap);

        aResponse.setContentType("text/html;charset=utf-8");
        aResponse.getWriter().write(sResult);
      
    }
    else {
      LOG.warn("[COIS] Access to Admin page for unknown user has been denied due to insufficient permissions");
      // Redirect to login form:
      redirectToLogin(aRequest, aResponse);
    }
  }
}
