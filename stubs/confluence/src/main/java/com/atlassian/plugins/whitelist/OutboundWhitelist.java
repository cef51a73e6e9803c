/** Stand-in for the host program (Confluence): which outgoing URIs plug-ins may call. */
package com.atlassian.plugins.whitelist;

import java.net.URI;

public interface OutboundWhitelist {
    boolean isAllowed(URI uri);
}
