/** Stand-in for the host program (Confluence): the login page, /login.action?os_destination=<encoded return URI>. */
package stub.confluence;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.atlassian.sal.api.auth.LoginUriProvider;

public class SimpleLoginUriProvider implements LoginUriProvider {
    @Override
    public URI getLoginUri(URI returnUri) {
        return URI.create("/login.action?os_destination=" + URLEncoder.encode(String.valueOf(returnUri), StandardCharsets.UTF_8));
    }
}
