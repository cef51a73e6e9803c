/**
 * Stand-in for the host program (Confluence): the host's checks in front of a plug-in's REST methods. Anonymous
 * callers get 401 unless the method (or its class) has @AnonymousSiteAccess and the site allows anonymous use;
 * methods with @ReadOnlyAccessBlocked get 503 while the site is read-only.
 */
package stub.confluence.host;

import java.lang.reflect.Method;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess;

final class RestGate implements DynamicFeature {
    private final Host host;

    RestGate(Host host) {
        this.host = host;
    }

    @Override
    public void configure(ResourceInfo resourceInfo, FeatureContext context) {
        Method method = resourceInfo.getResourceMethod();
        boolean anonymous = method.isAnnotationPresent(AnonymousSiteAccess.class)
                || resourceInfo.getResourceClass().isAnnotationPresent(AnonymousSiteAccess.class);
        boolean blockedWhenReadOnly = method.isAnnotationPresent(ReadOnlyAccessBlocked.class);
        context.register(new ContainerRequestFilter() {
            @Override
            public void filter(ContainerRequestContext request) {
                if (AuthenticatedUserThreadLocal.get() == null && !(anonymous && host.anonymousAllowed())) {
                    request.abortWith(Response.status(Response.Status.UNAUTHORIZED).header(HttpHeaders.WWW_AUTHENTICATE, Host.REALM).build());
                } else if (blockedWhenReadOnly && host.services().getAccessModeService().isReadOnlyAccessModeEnabled()) {
                    request.abortWith(Response.status(Response.Status.SERVICE_UNAVAILABLE).build());
                }
            }
        });
    }
}
