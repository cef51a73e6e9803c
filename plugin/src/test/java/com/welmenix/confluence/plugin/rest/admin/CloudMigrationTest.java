/*
 * Runs the cloud migration endpoint on spaces of the HostTestBase host, then reads the stored page
 * bodies back through the page manager. The main test first stores a base URL, because migrated
 * macros carry it as a parameter. It then expects renamed macros with renamed parameters, no old
 * names left, and on each viewed page one notice per structured macro. The other tests cover HTML
 * entities and an unknown key, whose failure is reported in a 200 body.
 */
package com.welmenix.confluence.plugin.rest.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.Page;
import com.welmenix.confluence.plugin.HostTestBase;
import com.welmenix.confluence.plugin.HostTestSupport;

import java.net.http.HttpResponse;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Server-to-cloud macro migration (and the migrated-content notice), GET /rest/ado/1.0/cloudUpdate/{spaceKeys}. */
class CloudMigrationTest extends HostTestBase {

    /**
     * Markup that each rendered page view shows once per migrated macro.
     */
    private static final String NOTICE = "<strong>ADOIT Enterprise Architect: Content migrated</strong>";

    @Test
    void siteAdminMigratesTheSeedPagesToTheCloudNames() throws Exception {
        // Gives the migration a base URL to write into each migrated model macro.
        assertEquals(204, host.send("PUT", "/rest/ado/1.0/", HostTestSupport.ADMIN, "application/json",
                "{\"adoWebBaseUrl\":\"http://ado.example/\",\"adoWebRestId\":\"id\",\"adoWebRestSecret\":\"s\"}").statusCode());
        // Only site admins may migrate, and the refused call changes nothing.
        assertEquals(401, host.get("/rest/ado/1.0/cloudUpdate/ADO", HostTestSupport.SPACE_ADMIN).statusCode());
        assertFalse(body(HostTestSupport.PAGE_MODELS).contains("com-boc"));

        HttpResponse<String> aResponse = host.get("/rest/ado/1.0/cloudUpdate/ADO", HostTestSupport.ADMIN);
        assertEquals(200, aResponse.statusCode());
        // An empty body means every requested space was migrated; see unknownSpaceIsReported for
        // the other case.
        assertEquals("", aResponse.body());

        String sBody = body(HostTestSupport.PAGE_MODELS);
        // No old macro names, no stray ac:confluence prefix and no XML declaration remain after
        // rewriting.
        assertFalse(sBody.contains("adoit model") || sBody.contains("ac:confluence") || sBody.contains("<?xml"), sBody);
        // All three model macros on the page were renamed, and each got the base URL.
        assertEquals(3, count(sBody, "ac:name=\"com-boc-confluence-plugin-adoit-model-macro\""), sBody);
        assertEquals(3, count(sBody, "<ac:parameter ac:name=\"macro-adoxx-base-url\">http://ado.example/</ac:parameter>"), sBody);
        assertTrue(sBody.contains("<ac:parameter ac:name=\"macro-adoxx-model-id\">40000000-0000-4000-8000-000000000002</ac:parameter>"), sBody);
        assertTrue(sBody.contains("<ac:parameter ac:name=\"macro-adoxx-analysis-model-chart-id\">d0000000-0000-4000-8000-000000000004</ac:parameter>"), sBody);
        assertTrue(body(HostTestSupport.PAGE_PROPERTIES).contains("ac:name=\"com-boc-confluence-plugin-adoit-query-macro\""));
        assertTrue(body(HostTestSupport.PAGE_MODEL_LISTS).contains("<ac:parameter ac:name=\"macro-adoxx-group-ids\">"));
        // The home page is still at version 1, so migration did not save it again.
        assertEquals(1, host.services().getPageManager().getPage(HostTestSupport.PAGE_HOME).getVersion());

        // Relies on the seed page ids running consecutively from PAGE_MODELS to PAGE_MIGRATED.
        for (long lPageId = HostTestSupport.PAGE_MODELS; lPageId <= HostTestSupport.PAGE_MIGRATED; lPageId++) {
            String sView = host.get("/pages/viewpage.action?pageId=" + lPageId, HostTestSupport.USER).body();
            assertEquals(count(body(lPageId), "<ac:structured-macro"), count(sView, NOTICE), sView);
        }
    }

    /** The page body is parsed with the plug-in's confluence.dtd, so HTML character entities do not stop the page. */
    @Test
    void pageWithCharacterEntitiesIsMigrated() throws Exception {
        Page aPage = host.services().getPageManager().addPage(host.services().getSpaceManager().addSpace("ENT", "Entities"), "Entities",
                "<p>A&nbsp;B&copy;</p><ac:structured-macro ac:name=\"adoit search\"><ac:parameter ac:name=\"repoId\">r</ac:parameter></ac:structured-macro>", null);
        HttpResponse<String> aResponse = host.get("/rest/ado/1.0/cloudUpdate/ENT", HostTestSupport.ADMIN);
        assertEquals("", aResponse.body());
        String sBody = body(aPage.getId());
        assertTrue(sBody.contains("ac:name=\"com-boc-confluence-plugin-adoit-search-macro\""), sBody);
        // Either the characters themselves or numeric references are accepted, depending on how
        // the body is written back.
        assertTrue(sBody.contains("A\u00a0B\u00a9") || sBody.contains("A&#160;B&#169;"), sBody);
    }

    @Test
    void unknownSpaceIsReported() throws Exception {
        HttpResponse<String> aResponse = host.get("/rest/ado/1.0/cloudUpdate/NOPE", HostTestSupport.ADMIN);
        assertEquals(200, aResponse.statusCode());
        // An unknown key does not fail the request; it is listed in a 200 body instead.
        assertEquals("Spaces with following keys were not fully migrated: NOPE", aResponse.body());
    }

    private static String body(long lPageId) {
        return host.services().getPageManager().getPage(lPageId).getBodyAsString();
    }

    private static int count(String sText, String sPart) {
        // Limit -1 keeps trailing empty strings, so a match at the very end still counts. For
        // example, "aXbX" split on X gives three parts, so 2 matches. Pattern.quote makes the
        // characters in sPart literal.
        return sText.split(Pattern.quote(sPart), -1).length - 1;
    }
}
