/** Stand-in for the host program (Confluence): the outbound whitelist allows this machine only (loopback hosts). */
package stub.confluence;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;

import com.atlassian.plugins.whitelist.OutboundWhitelist;

public class LoopbackOutboundWhitelist implements OutboundWhitelist {
    /** True for localhost, 127.0.0.0/8 and ::1, given literally (no name is looked up). */
    @Override
    public boolean isAllowed(URI uri) {
        String host = uri == null ? null : uri.getHost();
        if (host == null) {
            return false;
        }
        if (host.equalsIgnoreCase("localhost")) {
            return true;
        }
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        if (!host.matches("\\d{1,3}(\\.\\d{1,3}){3}") && !host.contains(":")) {
            return false;
        }
        try {
            return InetAddress.getByName(host).isLoopbackAddress();
        } catch (UnknownHostException e) {
            return false;
        }
    }
}
