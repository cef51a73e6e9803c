/** Stand-in for the host program (Confluence): where to send a visitor to log in. */
package com.atlassian.sal.api.auth;

import java.net.URI;

public interface LoginUriProvider {
    /** The login page URI that returns to returnUri after login. */
    URI getLoginUri(URI returnUri);
}
