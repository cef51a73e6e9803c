/*
 * Starts its own host with an ADO server, passing null and an empty string to startWithAdoServer,
 * and sends one request through the proxy path. It expects 402 with a license-error header, and no
 * request in the server's log.
 */
package com.welmenix.confluence.plugin.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welmenix.confluence.plugin.HostTestSupport;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** The proxy without a licence: it answers 402 and forwards nothing to the ADO server. */
class AdoConnectorServletUnlicensedTest {

    @Test
    void proxyAnswers402WithoutLicence() throws Exception {
        // try-with-resources closes the host even when an assertion fails.
        try (HostTestSupport aHost = HostTestSupport.startWithAdoServer(null, "")) {
            HttpResponse<String> aResponse = aHost.get("/plugins/servlet/ado-connector/adoit/rest/2.0/repos",
                    HostTestSupport.USER, "Accept-Language", "en");
            assertEquals(402, aResponse.statusCode());
            assertTrue(aResponse.headers().firstValue("license-error").isPresent());
            // The empty log shows the proxy refused before forwarding anything.
            assertTrue(aHost.ado().requests().isEmpty(), aHost.ado().requests().toString());
        }
    }
}
