/*
 * Checks that the languages endpoint gives a space admin the stored comma-separated list verbatim,
 * that a site admin PUT replaces it, and that a plain user gets 401.
 */
package com.welmenix.confluence.plugin.rest.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welmenix.confluence.plugin.HostTestBase;
import com.welmenix.confluence.plugin.HostTestSupport;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** The configured languages, GET /rest/ado/1.0/languages/{space}. */
class LanguagesTest extends HostTestBase {

    @Test
    void spaceAdminGetsTheStoredLanguages() throws Exception {
        // The seeded host starts with "en,de".
        assertEquals("en,de", host.get("/rest/ado/1.0/languages/ADO", HostTestSupport.SPACE_ADMIN).body());
        // The web credentials are sent as well, since a PUT is refused without a secret.
        assertEquals(204, host.send("PUT", "/rest/ado/1.0/", HostTestSupport.ADMIN, "application/json",
                "{\"adoWebBaseUrl\":\"http://127.0.0.1:9/\",\"adoWebRestId\":\"id\",\"adoWebRestSecret\":\"s\",\"adoLanguages\":\"fr,it,de\"}").statusCode());
        HttpResponse<String> aResponse = host.get("/rest/ado/1.0/languages/ADO", HostTestSupport.SPACE_ADMIN);
        assertEquals(200, aResponse.statusCode());
        // The list is returned as given, order kept.
        assertEquals("fr,it,de", aResponse.body());
    }

    @Test
    void plainUserIsRefused() throws Exception {
        assertEquals(401, host.get("/rest/ado/1.0/languages/ADO", HostTestSupport.USER).statusCode());
    }
}
