/*
 * Saves connector settings whose ADO base URL uses a host name that cannot resolve, checks that a
 * user's request through the ado-connector proxy then answers 417, and removes the settings in
 * every case.
 */
package com.welmenix.confluence.plugin.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welmenix.confluence.plugin.HostTestBase;
import com.welmenix.confluence.plugin.HostTestSupport;

import org.junit.jupiter.api.Test;

/** The proxy answers 417 when the host's outbound whitelist refuses the ADO server's URL. */
class AdoConnectorServletWhitelistTest extends HostTestBase {

    @Test
    void refusedUrlAnswers417() throws Exception {
        try {
            // The admin PUT must succeed with 204 first. The .invalid top-level domain is reserved
            // and never resolves.
            assertEquals(204, host.send("PUT", "/rest/ado/1.0/", HostTestSupport.ADMIN, "application/json",
                    "{\"adoWebBaseUrl\":\"http://ado.example.invalid/\",\"adoWebRestId\":\"id\",\"adoWebRestSecret\":\"secret\"}").statusCode());
            assertEquals(417, host.get("/plugins/servlet/ado-connector/adoit/rest/2.0/repos", HostTestSupport.USER,
                    "Accept-Language", "en").statusCode());
        } finally {
            // Runs in finally, so the saved settings are removed even when an assertion fails.
            host.send("DELETE", "/rest/ado/1.0/", HostTestSupport.ADMIN, null, null);
        }
    }
}
