/*
 * Checks the admin servlet through the shared host from HostTestBase. A site admin gets an HTML
 * page. A plain user and an anonymous caller are sent to the login action with the page as
 * destination. A POST, even by the admin, is answered 404.
 */
package com.welmenix.confluence.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The admin page, GET /plugins/servlet/ado-admin, through the stand-in host. */
class AdminPageTest extends HostTestBase {

    private static final String PATH = "/plugins/servlet/ado-admin";

    @Test
    void siteAdminGetsThePage() throws Exception {
        HttpResponse<String> aResponse = host.get(PATH, HostTestSupport.ADMIN);
        assertEquals(200, aResponse.statusCode());
        // The header may carry a charset after the media type, so only the prefix is compared.
        assertTrue(aResponse.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
        // The body is passed as the failure message, so a failing run shows what was actually
        // served.
        assertTrue(aResponse.body().contains("</html>"), aResponse.body());
    }

    @Test
    void plainUserAndAnonymousAreSentToLogin() throws Exception {
        assertLoginRedirect(host.get(PATH, HostTestSupport.USER));
        // A null user sends no Authorization header, so this is the anonymous case.
        assertLoginRedirect(host.get(PATH, null));
    }

    @Test
    void postByAdminIsNotFound() throws Exception {
        assertEquals(404, host.send("POST", PATH, HostTestSupport.ADMIN, "text/plain", "x").statusCode());
    }

    private static void assertLoginRedirect(HttpResponse<String> aResponse) {
        assertEquals(302, aResponse.statusCode());
        String sLocation = aResponse.headers().firstValue("Location").orElse("");
        // The Location must be absolute on the host's base URL, not a bare path.
        assertTrue(sLocation.startsWith(host.baseUrl() + "/login.action?os_destination="), sLocation);
        assertTrue(sLocation.endsWith(URLEncoder.encode(host.baseUrl() + PATH, StandardCharsets.UTF_8)), sLocation);
    }
}
