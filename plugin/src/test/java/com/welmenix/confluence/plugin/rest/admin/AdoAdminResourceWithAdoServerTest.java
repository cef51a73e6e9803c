/*
 * Exercises the admin REST resource over HTTP against an ADO server that HostTestSupport starts
 * once for the whole class. That server is seeded with two restricted rights groups and two REST
 * users. Each test sends requests as ADMIN, SPACE_ADMIN or USER through the shared host and checks
 * status codes and bodies. Several tests also read the server's log of received requests through
 * requests, to prove what was forwarded or cached. Settings a test writes, and the request log,
 * persist for the life of the class, so later tests see them.
 */
package com.welmenix.confluence.plugin.rest.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welmenix.confluence.plugin.HostTestSupport;

import java.net.http.HttpResponse;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The REST resource against the ADO server stand-in: REST version check, space header, tooltip and table settings,
 * metamodel mapping, icons, metamodel API condition, cache rebuild and the restricted group connection test.
 */
class AdoAdminResourceWithAdoServerTest {

    /**
     * Base path of every resource URL used below.
     */
    private static final String REST = "/rest/ado/1.0/";
    private static final String ADMIN = HostTestSupport.ADMIN;
    private static final String SPACE_ADMIN = HostTestSupport.SPACE_ADMIN;
    /**
     * Five placeholders in the order fixedLabelsWidth, fixedValuesWidth, relativeLabelsWidth,
     * relativeTotalWidth, tableLayout. The layout is passed with its own quotes, so a case can put
     * a bare number such as 1 there or append an extra field after it.
     */
    private static final String TABLE = "{\"fixedLabelsWidth\":%s,\"fixedValuesWidth\":%s,\"relativeLabelsWidth\":%s,"
            + "\"relativeTotalWidth\":%s,\"tableLayout\":%s}";

    /**
     * Shared by every test; set in startHost and closed in stopHost.
     */
    private static HostTestSupport host;

    /**
     * The adoRestrictedRightsGroup value is a JSON string holding a JSON array, so its inner
     * quotes are escaped twice: \\\" in the Java source becomes \" in the JSON text.
     */
    @BeforeAll
    static void startHost() throws Exception {
        // Two restricted rights groups: "right" signs with the secret the server knows, "wrong" does not.
        host = HostTestSupport.startWithAdoServer("\"adoRestrictedRightsGroup\":\"["
                + "{\\\"uid\\\":\\\"right\\\",\\\"order\\\":1,\\\"confluenceGroup\\\":\\\"ado-editors\\\",\\\"restIdentifier\\\":\\\"editors\\\",\\\"restSecret\\\":\\\"s1\\\"},"
                + "{\\\"uid\\\":\\\"wrong\\\",\\\"order\\\":2,\\\"confluenceGroup\\\":\\\"ado-editors\\\",\\\"restIdentifier\\\":\\\"viewers\\\",\\\"restSecret\\\":\\\"bad\\\"}]\"");
        // The server accepts "editors" with s1, which is the secret of group "right".
        host.ado().addRestUser("editors", "s1");
        // "viewers" is registered with s2, while group "wrong" carries "bad", so a connection test
        // for "wrong" fails.
        host.ado().addRestUser("viewers", "s2");
    }

    @AfterAll
    static void stopHost() throws Exception {
        // Stops the host and the ADO server it started.
        host.close();
    }

    @Test
    void restVersionCheckAcceptsUpToTheServersVersion() throws Exception {
        // The version is accepted with 200 once the resource has probed the server.
        assertEquals(200, host.get(REST + "check-rest-version?version=3.0", HostTestSupport.USER).statusCode());
        // The resource probed both the 4.0 and the 3.0 version paths on the server.
        assertTrue(requests("rest/4.0/version").size() > 0 && requests("rest/3.0/version").size() > 0);
        // Counts every version probe so far, to show below that later checks add none.
        int nProbes = requests("/version").size();
        // 4.0 is above what the server answers and gives 404; 2.0 is below it and gives 200.
        assertEquals(404, host.get(REST + "check-rest-version?version=4.0", HostTestSupport.USER).statusCode());
        assertEquals(200, host.get(REST + "check-rest-version?version=2.0", HostTestSupport.USER).statusCode());
        // Neither of the last two checks reached the server.
        assertEquals(nProbes, requests("/version").size(), "the version is cached");
    }

    @Test
    void headerAndTooltipSettingsAreCheckedAgainstTheMetamodel() throws Exception {
        // Maps the default model and object keys, a class and a model type each to a list of
        // attribute names.
        String sValid = "{\"__DEFAULT__model\":[\"NAME\"],\"__DEFAULT__object\":[\"NAME\",\"A_DESCRIPTION\"],"
                + "\"C_APPLICATION\":[\"A_GO_LIVE\",\"RC_OWNER\"],\"MT_BUSINESS_PROCESS_DIAGRAM\":[\"RC_PROCESS_OWNER\"]}";
        // Valid shape, but A_UNKNOWN is not an attribute in the metamodel.
        String sUnknownAttribute = "{\"__DEFAULT__model\":[\"NAME\"],\"__DEFAULT__object\":[\"A_UNKNOWN\"]}";
        // Header and tooltip settings go through the same checks, so both paths run the same
        // cases.
        for (String sPath : List.of(REST + "headerSettings/ADO", REST + "tooltipSettings/ADO")) {
            // A PUT needs a space admin; a plain user may read the result back.
            assertEquals(204, host.send("PUT", sPath, SPACE_ADMIN, "text/plain", sValid).statusCode(), sPath);
            assertEquals(sValid, host.get(sPath, HostTestSupport.USER).body());
            // Refused with 400, so the value stored by the valid PUT above stays.
            assertEquals(400, host.send("PUT", sPath, SPACE_ADMIN, "text/plain", sUnknownAttribute).statusCode(), sPath);
        }
        String sPath = REST + "headerSettings/ADO";
        // In order: an unknown class, a class without a mapping (C_NOTE is absent from the
        // metamodel mapping), no __DEFAULT__object key, a string instead of a list, a number in
        // the list, and text that is not JSON.
        for (String sRefused : List.of(
                "{\"__DEFAULT__model\":[\"NAME\"],\"__DEFAULT__object\":[],\"C_UNKNOWN\":[\"NAME\"]}",
                "{\"__DEFAULT__model\":[\"NAME\"],\"__DEFAULT__object\":[],\"C_NOTE\":[\"NAME\"]}",
                "{\"__DEFAULT__model\":[\"NAME\"],\"C_APPLICATION\":[\"NAME\"]}",
                "{\"__DEFAULT__model\":[\"NAME\"],\"__DEFAULT__object\":\"NAME\"}",
                "{\"__DEFAULT__model\":[\"NAME\"],\"__DEFAULT__object\":[1]}",
                "not json")) {
            assertEquals(400, host.send("PUT", sPath, SPACE_ADMIN, "text/plain", sRefused).statusCode(), sRefused);
        }
        // A plain user may read but not write.
        assertEquals(401, host.send("PUT", sPath, HostTestSupport.USER, "text/plain", sValid).statusCode());
        // The valid value from the loop survives every 400 and 401 above.
        assertEquals(sValid, host.get(sPath, HostTestSupport.USER).body(), "refused settings are not stored");
    }

    @Test
    void tableLayoutSettingsFollowTheLayoutRules() throws Exception {
        // The same limits apply to the fixed and relative widths in every layout; "fixed" stays in
        // the refused cases so only one field is wrong each time.
        String sPath = REST + "headerTableSettings/ADO";
        // Boundary values are accepted: fixed widths 200 and 2000, relative label width 20 and 80,
        // relative total 20 and 100. Layouts "fixed" and "responsive" are accepted too.
        for (String sValid : List.of(String.format(TABLE, 200, 2000, 20, 100, "\"fixed\""),
                String.format(TABLE, 2000, 200, 80, 20, "\"responsive\""))) {
            assertEquals(204, host.send("PUT", sPath, SPACE_ADMIN, "application/json", sValid).statusCode(), sValid);
            assertEquals(sValid, host.get(sPath, HostTestSupport.USER).body());
        }
        // Written before the refused cases so that the final GET proves none of them replaced it.
        String sStored = String.format(TABLE, 300, 600, 30, 100, "\"relative\"");
        assertEquals(204, host.send("PUT", sPath, SPACE_ADMIN, "application/json", sStored).statusCode());
        // Each case changes one thing. 199 and 2001 are outside the fixed widths, 19 and 81
        // outside the label share, 19 and 101 outside the total. "Fixed" has the wrong case, 1 is
        // not a string, "300" and 300.5 are not integers. Then come a missing tableLayout, an
        // extra field, a wrongly named key and an array instead of an object.
        for (String sRefused : List.of(
                String.format(TABLE, 199, 600, 30, 100, "\"fixed\""),
                String.format(TABLE, 300, 2001, 30, 100, "\"fixed\""),
                String.format(TABLE, 300, 600, 19, 100, "\"fixed\""),
                String.format(TABLE, 300, 600, 81, 100, "\"fixed\""),
                String.format(TABLE, 300, 600, 30, 19, "\"fixed\""),
                String.format(TABLE, 300, 600, 30, 101, "\"fixed\""),
                String.format(TABLE, 300, 600, 30, 100, "\"Fixed\""),
                String.format(TABLE, 300, 600, 30, 100, "1"),
                String.format(TABLE, "\"300\"", 600, 30, 100, "\"fixed\""),
                String.format(TABLE, "300.5", 600, 30, 100, "\"fixed\""),
                "{\"fixedLabelsWidth\":300,\"fixedValuesWidth\":600,\"relativeLabelsWidth\":30,\"relativeTotalWidth\":100}",
                String.format(TABLE, 300, 600, 30, 100, "\"fixed\",\"extra\":1"),
                "{\"fixedLabelsWidth\":300,\"fixedValuesWidth\":600,\"relativeLabelsWidth\":30,\"relativeTotalWidth\":100,\"layout\":\"fixed\"}",
                "[]")) {
            assertEquals(400, host.send("PUT", sPath, SPACE_ADMIN, "application/json", sRefused).statusCode(), sRefused);
        }
        // A plain user may not write these settings either.
        assertEquals(401, host.send("PUT", sPath, HostTestSupport.USER, "application/json", sStored).statusCode());
        assertEquals(sStored, host.get(sPath, HostTestSupport.USER).body());
    }

    @Test
    void metamodelMappingListsClassesWithNotebooksAndModelTypesOnRequest() throws Exception {
        // With includeModels=true the answer holds both "objects" and "models".
        JSONObject aWithModels = new JSONObject(host.get(REST + "metaModel?includeModels=true", HostTestSupport.USER).body());
        JSONObject aApplication = aWithModels.getJSONObject("objects").getJSONObject("C_APPLICATION");
        assertEquals("object", aApplication.getJSONObject("metaData").getString("type"));
        // Attributes sit under their id, each with display names per language.
        assertEquals("Owner", aApplication.getJSONObject("{b0000000-0000-4000-8000-000000000001}").getJSONObject("displayNames").getString("en"));
        assertTrue(aWithModels.getJSONObject("objects").has("C_USER"));
        // C_NOTE has no notebook, so the mapping leaves it out.
        assertFalse(aWithModels.getJSONObject("objects").has("C_NOTE"), "no notebook, no mapping");
        assertTrue(aWithModels.getJSONObject("models").has("MT_APPLICATION_ARCHITECTURE"));

        JSONObject aWithoutModels = new JSONObject(host.get(REST + "metaModel?includeModels=false", HostTestSupport.USER).body());
        assertTrue(aWithoutModels.getJSONObject("objects").has("C_APPLICATION"));
        // Without models the "models" key is left out entirely, not sent empty.
        assertFalse(aWithoutModels.has("models"));
    }

    @Test
    void iconsComeFromTheServerOrTheBundledUserImage() throws Exception {
        // The server supplies the icon of this class, and it is passed on as PNG.
        HttpResponse<byte[]> aIcon = host.getBytes(REST + "icon/REPOSITORY_OBJECT/c0000000-0000-4000-8000-000000000001", HostTestSupport.USER);
        assertEquals(200, aIcon.statusCode());
        assertEquals("image/png", aIcon.headers().firstValue("Content-Type").orElse(""));
        assertTrue(HostTestSupport.isPng(aIcon.body()));
        // Exactly one request, counted over the whole class, so any other test fetching this icon
        // would break the count.
        assertEquals(1, requests("classes/c0000000-0000-4000-8000-000000000001/icon").size());

        // This id is answered from an image in the plug-in, without asking the server.
        HttpResponse<byte[]> aUser = host.getBytes(REST + "icon/REPOSITORY_OBJECT/0127098d-50f0-4d0e-a054-c19de9bc9b0a", HostTestSupport.USER);
        assertEquals(200, aUser.statusCode());
        assertTrue(HostTestSupport.isPng(aUser.body()));
        // The server never saw any request containing this id's prefix.
        assertTrue(requests("0127098d").isEmpty(), "the USER icon is bundled");

        // DIAGRAM asks for a model type icon, and a class id is none.
        assertEquals(404, host.getBytes(REST + "icon/DIAGRAM/c0000000-0000-4000-8000-000000000002", HostTestSupport.USER).statusCode());
        // A model type id under DIAGRAM is answered.
        assertEquals(200, host.getBytes(REST + "icon/DIAGRAM/d0000000-0000-4000-8000-000000000002", HostTestSupport.USER).statusCode());
    }

    @Test
    void metamodelApiConditionIsTrue() throws Exception {
        // A space admin asks whether the metamodel API is available; the body is the literal text
        // true.
        HttpResponse<String> aResponse = host.get(REST + "mmapi/ADO", SPACE_ADMIN);
        assertEquals(200, aResponse.statusCode());
        assertEquals("true", aResponse.body());
    }

    @Test
    void initCacheReadsVersionTreesAndMetamodels() throws Exception {
        // Only requests after this index belong to the rebuild, since the log holds every earlier
        // test's traffic.
        int nBefore = host.ado().requests().size();
        assertEquals(200, host.get(REST + "initcache", ADMIN).statusCode());
        List<String> aNew = host.ado().requests().subList(nBefore, host.ado().requests().size());
        // The rebuild authenticates and reads the server version first.
        assertTrue(aNew.contains("GET rest/connection/auth"), aNew.toString());
        assertTrue(aNew.contains("GET rest/4.0/version"), aNew.toString());
        // The tree cache is off here; the metamodel is fetched again for each configured language.
        assertTrue(aNew.stream().noneMatch(s -> s.contains("groups/root")), aNew.toString());
        assertEquals(2, aNew.stream().filter(s -> s.startsWith("GET rest/2.0/metamodel?")).count(), aNew.toString());
        // Rebuilding the cache is for site admins only.
        assertEquals(401, host.get(REST + "initcache", SPACE_ADMIN).statusCode());
    }

    @Test
    void restrictedGroupConnectionTestSignsWithTheGroupsSecret() throws Exception {
        // Only "right" has a secret the server accepts; "unknown" matches no configured group and
        // fails in the same way, not with an error.
        assertEquals(true, connectionTest("right"));
        assertEquals(false, connectionTest("wrong"));
        assertEquals(false, connectionTest("unknown"));
        // The connection test is for site admins only.
        assertEquals(401, host.send("POST", REST + "restrictedGroups/connection/test", SPACE_ADMIN,
                "application/json", "{\"uid\":\"right\"}").statusCode());
    }

    /**
     * Posts the group uid as ADMIN and expects 200 even when the test fails. The outcome is read
     * from the boolean testConnection in the body, not from the status.
     */
    private static boolean connectionTest(String sUid) throws Exception {
        HttpResponse<String> aResponse = host.send("POST", REST + "restrictedGroups/connection/test", ADMIN,
                "application/json", "{\"uid\":\"" + sUid + "\"}");
        assertEquals(200, aResponse.statusCode());
        return new JSONObject(aResponse.body()).getBoolean("testConnection");
    }

    /** Requests the ADO server received that contain sPart. */
    private static List<String> requests(String sPart) {
        // Substring match over every request the server received since startHost, as method plus
        // path.
        return host.ado().requests().stream().filter(s -> s.contains(sPart)).toList();
    }
}
