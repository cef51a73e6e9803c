/*
 * Checks the ado-config servlet on a host with no ADO server configured. Covers the defaults a
 * user receives as JSON, and 501 for an unknown prefix or for adoit without its trailing slash.
 * Also covers anonymous access: it is redirected to the login page until both the site and the
 * saved settings allow anonymous use.
 */
package com.welmenix.confluence.plugin.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welmenix.confluence.plugin.HostTestBase;
import com.welmenix.confluence.plugin.HostTestSupport;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The connector settings, GET /plugins/servlet/ado-config/{adoit|adonis}/, without an ADO server. */
class ConnectorSettingsTest extends HostTestBase {

    private static final String PATH = "/plugins/servlet/ado-config/";

    @Test
    void userGetsTheSettingsAsJson() throws Exception {
        HttpResponse<String> aResponse = host.get(PATH + "adoit/", HostTestSupport.USER);
        assertEquals(200, aResponse.statusCode());
        JSONObject aJson = new JSONObject(aResponse.body());
        // With no settings saved, the base URL is present as an empty string, and the metamodel
        // API reads as unavailable.
        assertEquals("", aJson.getString("web_base_url"));
        assertEquals("en,de", aJson.getString("languages"));
        // pool_size and threshold are JSON strings, not numbers, which is why getString is used
        // for them.
        assertEquals("20", aJson.getString("pool_size"));
        assertEquals("25", aJson.getString("threshold"));
        assertFalse(aJson.getBoolean("metamodel_api"));
    }

    @Test
    void anotherPrefixIsNotImplemented() throws Exception {
        assertEquals(501, host.get(PATH + "other/", HostTestSupport.USER).statusCode());
        assertEquals(501, host.get(PATH + "adoit", HostTestSupport.USER).statusCode());
    }

    @Test
    void anonymousNeedsAnonymousUseAllowedBySiteAndSettings() throws Exception {
        host.services().getSpacePermissionManager().setAnonymousAccess(true);
        try {
            HttpResponse<String> aResponse = host.get(PATH + "adoit/", null);
            // With only the site's anonymous access on, the servlet redirects the anonymous caller
            // to the login page with an os_destination parameter.
            assertEquals(302, aResponse.statusCode());
            assertTrue(aResponse.headers().firstValue("Location").orElse("").startsWith(host.baseUrl() + "/login.action?os_destination="));
            // Saving settings with allowAnon set to "true" meets the second condition. The same
            // anonymous GET then gets 200 and sees the saved base URL.
            assertEquals(204, host.send("PUT", "/rest/ado/1.0/", HostTestSupport.ADMIN, "application/json",
                    "{\"adoWebBaseUrl\":\"http://127.0.0.1:9/\",\"adoWebRestId\":\"id\",\"adoWebRestSecret\":\"secret\",\"allowAnon\":\"true\"}").statusCode());
            aResponse = host.get(PATH + "adoit/", null);
            assertEquals(200, aResponse.statusCode());
            assertEquals("http://127.0.0.1:9/", new JSONObject(aResponse.body()).getString("web_base_url"));
        } finally {
            // Both conditions are reset in finally, so a failed assertion cannot leave anonymous
            // access or saved settings behind.
            host.services().getSpacePermissionManager().setAnonymousAccess(false);
            host.send("DELETE", "/rest/ado/1.0/", HostTestSupport.ADMIN, null, null);
        }
    }
}
