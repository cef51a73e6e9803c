/*
 * Asks the space endpoints, as a space admin, for the space's page templates and for its pages not
 * made by publishing. A page is added with an Artefact ID property to show it is left out. A plain
 * user is refused both.
 */
package com.welmenix.confluence.plugin.rest.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.confluence.pages.Page;
import com.welmenix.confluence.plugin.HostTestBase;
import com.welmenix.confluence.plugin.HostTestSupport;

import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

/** Page templates and non-generated pages of a space, GET /rest/ado/1.0/pageTemplates/{space} and /pages/{space}. */
class SpacePagesTest extends HostTestBase {

    @Test
    void spaceAdminGetsTheTemplates() throws Exception {
        HttpResponse<String> aResponse = host.get("/rest/ado/1.0/pageTemplates/ADO", HostTestSupport.SPACE_ADMIN);
        assertEquals(200, aResponse.statusCode());
        JSONArray aTemplates = new JSONArray(aResponse.body());
        assertEquals(2, aTemplates.length(), aResponse.body());
        // Templates come in a fixed order, the application template first with id 100.
        assertEquals("100", aTemplates.getJSONObject(0).getString("id"));
        assertEquals("Application template", aTemplates.getJSONObject(0).getString("title"));
        assertEquals("Model template", aTemplates.getJSONObject(1).getString("title"));
    }

    @Test
    void spaceAdminGetsThePagesPublishingDidNotMake() throws Exception {
        // The Artefact ID property marks this page as made by publishing.
        Page aGenerated = host.services().getPageManager().addPage(host.services().getSpaceManager().getSpace(HostTestSupport.SPACE_KEY),
                "Generated", "<p>made by publishing</p>", null);
        aGenerated.getProperties().setStringProperty("Artefact ID", "50000000-0000-4000-8000-000000000001");
        HttpResponse<String> aResponse = host.get("/rest/ado/1.0/pages/ADO", HostTestSupport.SPACE_ADMIN);
        assertEquals(200, aResponse.statusCode());
        JSONArray aPages = new JSONArray(aResponse.body());
        // Six pages with ids running consecutively from PAGE_HOME; the generated page is not among
        // them.
        assertEquals(6, aPages.length(), aResponse.body());
        for (int i = 0; i < aPages.length(); i++) {
            assertEquals(String.valueOf(HostTestSupport.PAGE_HOME + i), aPages.getJSONObject(i).getString("id"));
        }
        // The last of the six is the page titled "Published artefacts".
        assertEquals("Published artefacts", aPages.getJSONObject(5).getString("title"));
    }

    @Test
    void plainUserIsRefused() throws Exception {
        assertEquals(401, host.get("/rest/ado/1.0/pageTemplates/ADO", HostTestSupport.USER).statusCode());
        assertEquals(401, host.get("/rest/ado/1.0/pages/ADO", HostTestSupport.USER).statusCode());
    }
}
