/*
 * Renders each of the plugin's macros on the shared host without an ADO server and compares the
 * HTML it emits. The render helper builds a page body holding one structured macro from
 * "name=value&..." parameters. It adds that page to the seed space through the page manager, views
 * it over HTTP and cuts the macro's output out of the page. The macros table drives the
 * parameterised tests. The licence is reset to paid before each test. Anonymous access is turned
 * off again in finally, because the host is shared.
 */
package com.welmenix.confluence.plugin.macros;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welmenix.confluence.plugin.HostTestBase;
import com.welmenix.confluence.plugin.HostTestSupport;
import com.welmenix.confluence.plugin.license.TestPluginLicenseManager;

import java.net.http.HttpResponse;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The macros without an ADO server: each macro's answer to an unauthorized viewer, a missing licence, an invalid
 * parameter and a missing ID, and the view template of the macros that render one without asking the ADO server.
 * Pages are viewed through the host (GET /pages/viewpage.action).
 */
class MacrosTest extends HostTestBase {

    private static final String REPO = "10000000-0000-4000-8000-000000000001";
    private static final String MODEL = "40000000-0000-4000-8000-000000000003";
    /**
     * Two group ids joined by ";"; the model list and model search templates show this string
     * unchanged as data-group-ids.
     */
    private static final String GROUPS = "20000000-0000-4000-8000-000000000002;20000000-0000-4000-8000-000000000003";
    /**
     * The migrated macro takes no parameters; its table row has "" and null.
     */
    private static final String MIGRATED = "com-boc-confluence-plugin-adoit-model-macro";
    /**
     * This is the common tail of the warning blocks that ask the viewer to edit the macro.
     */
    private static final String EDIT_HINT = "</strong></p><p>Please edit the macro or contact your administrator!</p></div>";

    /** The macros: name, valid parameters ("name=value&..."), the same without the ID whose absence is checked. */
    static Stream<String[]> macros() {
        // Each row holds the name, the valid parameters and the parameters without the ID whose
        // absence is checked. The search row's third entry is "", so it renders with no parameters
        // at all. The migrated row's third entry is null, and macrosWithParameters drops that row.
        return Stream.of(
                new String[] {"adoit properties macro", "repoId=" + REPO + "&artefactId=50000000-0000-4000-8000-000000000001&artefactType=objects", "artefactId=50000000-0000-4000-8000-000000000001"},
                new String[] {"adoit model image", "repoId=" + REPO + "&modelId=" + MODEL + "&width=600", "repoId=" + REPO},
                new String[] {"adoit model viewer", "repoId=" + REPO + "&modelId=" + MODEL, "repoId=" + REPO},
                new String[] {"adoit model list", "repoId=" + REPO + "&groupIDs=" + GROUPS + "&title=Process models", "groupIDs=" + GROUPS},
                new String[] {"adoit model search", "repoId=" + REPO + "&groupIDs=" + GROUPS, "title=Find"},
                new String[] {"adoit search", "repoId=" + REPO, ""},
                new String[] {"adoit table", "repoId=" + REPO + "&queryId=60000000-0000-4000-8000-000000000001", "queryId=60000000-0000-4000-8000-000000000001"},
                new String[] {"adoit chart macro", "repoId=" + REPO + "&modelId=40000000-0000-4000-8000-000000000004&typeId=d0000000-0000-4000-8000-000000000004", "modelId=40000000-0000-4000-8000-000000000004"},
                new String[] {MIGRATED, "", null});
    }

    /** The macros that take parameters. */
    static Stream<String[]> macrosWithParameters() {
        // Keeps only the rows that take parameters, which leaves out the migrated macro.
        return macros().filter(aMacro -> aMacro[2] != null);
    }

    @BeforeEach
    void paid() {
        // Tests that switch LICENCE to none would otherwise leave the later tests unlicensed.
        LICENCE.set(TestPluginLicenseManager.valid());
    }

    @ParameterizedTest
    @MethodSource("macros")
    void anonymousViewerIsUnauthorizedWhileTheSettingsForbidAnonymousUse(String sName, String sParams, String sWithoutId) throws Exception {
        // Anonymous space access lets the anonymous view reach the macros. The expected warning
        // shows that the macros still refuse the viewer.
        host.services().getSpacePermissionManager().setAnonymousAccess(true);
        try {
            assertEquals("<div class=\"aui-message aui-message-warning\"><p class=\"title\"><strong>No access to ADOIT content</strong></p>"
                    + "<p>You are not allowed to view ADOIT content. Please log in or contact your administrator.</p></div>", render(sName, sParams, null));
        } finally {
            host.services().getSpacePermissionManager().setAnonymousAccess(false);
        }
    }

    /** The seed pages 1001-1004 hold each of the nine macros once. */
    @ParameterizedTest
    @ValueSource(longs = {HostTestSupport.PAGE_MODELS, HostTestSupport.PAGE_PROPERTIES, HostTestSupport.PAGE_MODEL_LISTS, HostTestSupport.PAGE_MIGRATED})
    void unpaidLicenceShowsInvalidLicenseForEachMacroOfASeedPage(long lPageId) throws Exception {
        // No licence at all, so every macro on the page must show the licence block.
        LICENCE.set(TestPluginLicenseManager.none());
        HttpResponse<String> aResponse = host.get("/pages/viewpage.action?pageId=" + lPageId, HostTestSupport.USER);
        assertEquals(200, aResponse.statusCode());
        String sBlock = "<div class=\"aui-message aui-message-error\"><p class=\"title\"><strong>Invalid license</strong></p>"
                + "<p>No license is installed for this app. Please contact your administrator.</p></div>";
        // Splitting on the macro start tag gives one more part than there are macros; for example,
        // 2 macros give 3 parts, so the count is 2.
        int iMacros = host.services().getPageManager().getPage(lPageId).getBodyAsString().split("<ac:structured-macro ").length - 1;
        // The limit -1 keeps trailing empty parts, so a block that ends the body is still counted;
        // for example, "xBxB" gives 3 parts, so the count is 2.
        assertEquals(iMacros, aResponse.body().split(sBlock, -1).length - 1, aResponse.body());
    }

    @ParameterizedTest
    @MethodSource("macrosWithParameters")
    void nonUuidRepoIdShowsTheInvalidParametersBlock(String sName, String sParams, String sWithoutId) throws Exception {
        // The block's title is the macro name; every row's valid parameters contain "repoId="
        // followed by REPO, so the replace always hits.
        assertEquals("<div class=\"aui-message aui-message-error\"><p class=\"title\"><strong>" + sName + "</strong></p>"
                + "<p>The macro has invalid parameters. Please edit the macro or contact your administrator!</p></div>",
                render(sName, sParams.replace("repoId=" + REPO, "repoId=not-a-uuid"), HostTestSupport.USER));
    }

    /** The properties, model viewer, table and chart macros check the metamodel API first; without an ADO server they stop there. */
    @ParameterizedTest
    @MethodSource("macrosWithParameters")
    void missingIdShowsTheMissingIdWarningOrTheMetamodelApiWarning(String sName, String sParams, String sWithoutId) throws Exception {
        String sExpected;
        // These four macros check the metamodel API first; without an ADO server they stop there
        // before looking for the ID.
        if (sName.matches("adoit (properties macro|model viewer|table|chart macro)")) {
            sExpected = "<strong>" + sName + " cannot be displayed</strong></p><p>The " + sName + " needs the metamodel REST API of ADOIT, "
                    + "which is not available. Please check the connection settings or contact your administrator.</p></div>";
        } else {
            // The model image row drops modelId, so its warning names the model ID; the other rows
            // lack repoId.
            sExpected = "<strong>Missing " + (sName.equals("adoit model image") ? "model" : "repository") + " ID for the macro" + EDIT_HINT;
        }
        assertEquals("<div class=\"aui-message aui-message-warning\"><p class=\"title\">" + sExpected, render(sName, sWithoutId, HostTestSupport.USER));
    }

    @ParameterizedTest
    @ValueSource(strings = {"adoit model image", "adoit model list", "adoit model search", "adoit search", MIGRATED})
    void viewTemplateShowsTheParameters(String sName) throws Exception {
        // The valid parameters are taken from the macros table, so the table and this test use the
        // same values.
        String sParams = macros().filter(aMacro -> aMacro[0].equals(sName)).findFirst().get()[1];
        String sOutput = render(sName, sParams, HostTestSupport.USER);
        switch (sName) {
            case "adoit model image":
                assertContains(sOutput, "<div class=\"ado-model-image\" data-product=\"ADOIT\" data-repo-id=\"" + REPO + "\" data-model-id=\"" + MODEL
                        + "\" data-show-title=\"true\" data-use-latest-version=\"false\">",
                        "<img src=\"/plugins/servlet/ado-connector/adoit/rest/2.0/repos/" + REPO + "/models/" + MODEL + "/image\"", "width:600px;");
                break;
            case "adoit model list":
                assertContains(sOutput, "<div class=\"ado-model-list\" data-product=\"ADOIT\" data-repo-id=\"" + REPO + "\" data-group-ids=\"" + GROUPS + "\">",
                        "<h2>Process models</h2>");
                break;
            case "adoit model search":
                assertContains(sOutput, "<div class=\"ado-model-search\" data-product=\"ADOIT\" data-repo-id=\"" + REPO + "\" data-group-ids=\"" + GROUPS + "\">",
                        "<h2>ADOIT model search</h2>");
                break;
            case "adoit search":
                assertContains(sOutput, "<div class=\"ado-search\" data-product=\"ADOIT\" data-repo-id=\"" + REPO + "\">",
                        "<p>ADOIT search in repository " + REPO + "</p>");
                break;
            default:
                // The migrated macro's output must be exactly the info block and nothing else.
                assertEquals("<div class=\"aui-message aui-message-info\"><p class=\"title\"><strong>ADOIT Enterprise Architect: Content migrated</strong></p>"
                        + "<p>This macro has been migrated to the cloud format and is not shown on this server.</p></div>", sOutput);
        }
    }

    /** Views a new page that holds only the macro with the parameters; answers what the macro rendered. */
    private static String render(String sName, String sParams, String sUser) throws Exception {
        StringBuilder aBody = new StringBuilder("<ac:structured-macro ac:name=\"" + sName + "\" ac:schema-version=\"1\">");
        // An empty string yields no pairs; splitting "" would give one element with no "=" and
        // make aPair[1] fail.
        for (String sParam : sParams.isEmpty() ? new String[0] : sParams.split("&")) {
            // A limit of 2 keeps any further "=" inside the value.
            String[] aPair = sParam.split("=", 2);
            aBody.append("<ac:parameter ac:name=\"").append(aPair[0]).append("\">").append(aPair[1]).append("</ac:parameter>");
        }
        aBody.append("</ac:structured-macro>");
        // nanoTime gives each page a title of its own, so repeated renders of one macro do not
        // collide.
        long lPageId = host.services().getPageManager().addPage(host.services().getSpaceManager().getSpace(HostTestSupport.SPACE_KEY),
                sName + " " + System.nanoTime(), aBody.toString(), null).getId();
        HttpResponse<String> aResponse = host.get("/pages/viewpage.action?pageId=" + lPageId, sUser);
        assertEquals(200, aResponse.statusCode());
        String sHtml = aResponse.body();
        // 21 is the length of data-space-key="ADO">. The output runs from there to the last
        // "</div></body>" and is then trimmed.
        return sHtml.substring(sHtml.indexOf("data-space-key=\"ADO\">") + 21, sHtml.lastIndexOf("</div></body>")).trim();
    }

    private static void assertContains(String sOutput, String... aParts) {
        for (String sPart : aParts) {
            // The whole output is the failure message, so a mismatch shows what the macro
            // rendered.
            assertTrue(sOutput.contains(sPart), sOutput);
        }
    }
}
