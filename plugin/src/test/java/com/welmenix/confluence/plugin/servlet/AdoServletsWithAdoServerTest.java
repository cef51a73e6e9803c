/*
 * Starts one host with an ADO server and the tree cache switched on, and shares it across all
 * tests of the class. Each test sends user requests through the ado-connector proxy and checks two
 * things: the proxy's answer, and, through the ADO server's log of received requests, what was
 * forwarded upstream. A cache hit forwards nothing. A subgroup request makes the proxy fetch the
 * root model trees again. Refused calls forward nothing. The host and its request log live across
 * tests, so each test counts only log entries that contain a path fragment no other test produces.
 */
package com.welmenix.confluence.plugin.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welmenix.confluence.plugin.HostTestSupport;

import java.net.http.HttpResponse;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The connector settings and the proxy (ado-connector) against the ADO server stand-in, with the tree cache on.
 */
class AdoServletsWithAdoServerTest {

    private static final String PROXY = "/plugins/servlet/ado-connector/adoit/";
    /**
     * Must match a repository in the ADO server's sample data, because an unknown repository ID is
     * answered with 404.
     */
    private static final String REPO = "10000000-0000-4000-8000-000000000001";
    /**
     * Ends in the '/' that the proxy's whitelist requires; the refusal test strips it to check
     * this.
     */
    private static final String JOBS = "rest/2.0/repos/" + REPO + "/search/jobs/";

    private static HostTestSupport host;

    @BeforeAll
    static void startHost() throws Exception {
        // The extra settings entry adoCache set to "true" turns the tree cache on for the whole
        // class.
        host = HostTestSupport.startWithAdoServer("\"adoCache\":\"true\"");
    }

    @AfterAll
    static void stopHost() throws Exception {
        host.close();
    }

    /**
     * Sends as the ordinary user with JSON content and Accept headers and English as
     * Accept-Language. sBody may be null for GET and DELETE.
     */
    private static HttpResponse<String> proxy(String sMethod, String sSubPath, String sBody) throws Exception {
        return host.send(sMethod, PROXY + sSubPath, HostTestSupport.USER, "application/json", sBody,
                "Accept", "application/json", "Accept-Language", "en");
    }

    @Test
    void connectorSettingsReportTheMetamodelApi() throws Exception {
        HttpResponse<String> aResponse = host.get("/plugins/servlet/ado-config/adoit/", HostTestSupport.USER);
        assertEquals(200, aResponse.statusCode());
        JSONObject aSettings = new JSONObject(aResponse.body());
        assertEquals(host.ado().baseUrl(), aSettings.getString("web_base_url"));
        assertEquals("en,de", aSettings.getString("languages"));
        assertTrue(aSettings.getBoolean("metamodel_api"));
    }

    @Test
    void proxyForwardsAModelGet() throws Exception {
        HttpResponse<String> aResponse = proxy("GET", "rest/2.0/repos/" + REPO + "/models/40000000-0000-4000-8000-000000000001", null);
        assertEquals(200, aResponse.statusCode());
        assertTrue(aResponse.headers().firstValue("Content-Type").orElse("").startsWith("application/json"));
        JSONObject aItem = new JSONObject(aResponse.body()).getJSONObject("item");
        // The ID comes back wrapped in braces, although the path sent it bare.
        assertEquals("{40000000-0000-4000-8000-000000000001}", aItem.getString("id"));
        assertEquals("Order handling", aItem.getString("name"));
    }

    @Test
    void proxyStoresAMissedTreeAndServesItFromTheCache() throws Exception {
        String sTree = "rest/3.0/repos/" + REPO + "/objectgroups/root?useCache=true";
        HttpResponse<String> aFirst = proxy("GET", sTree, null);
        assertEquals(200, aFirst.statusCode());
        // Exactly one upstream fetch of the root object group means the first call missed the
        // cache and was forwarded. The failure message lists the whole log.
        assertEquals(1, upstream("objectgroups/root").size(), host.ado().requests().toString());
        // The useCache parameter is passed on to the ADO server unchanged.
        assertTrue(upstream("objectgroups/root").get(0).contains("useCache=true"));

        HttpResponse<String> aSecond = proxy("GET", sTree, null);
        assertEquals(200, aSecond.statusCode());
        // Both bodies are parsed and serialised again before they are compared, so differences in
        // formatting alone do not fail the check.
        assertEquals(1, upstream("objectgroups/root").size(), "served from the tree cache");
        assertEquals(new JSONObject(aFirst.body()).toString(), new JSONObject(aSecond.body()).toString());
    }

    @Test
    void proxyRecachesTheModelTreesAfterASubgroupRequest() throws Exception {
        // Requests a subgroup, not the root; this triggers the recache, and its own answer must
        // still be 200.
        assertEquals(200, proxy("GET", "rest/3.0/repos/" + REPO + "/modelgroups/20000000-0000-4000-8000-000000000002", null).statusCode());
        // The proxy recaches after it has answered: both repositories, in the server's language and in "de".
        for (int i = 0; i < 100 && upstream("modelgroups/root?").size() < 4; i++) {
            // Polls up to 100 times at 50 ms intervals, about five seconds in all, until four root
            // model-tree requests have reached the ADO server.
            Thread.sleep(50);
        }
        // The '?' in the fragment matches only root requests that carry a query string.
        assertEquals(4, upstream("modelgroups/root?").size(), host.ado().requests().toString());
        HttpResponse<String> aRoot = proxy("GET", "rest/3.0/repos/" + REPO + "/modelgroups/root?useCache=true", null);
        assertEquals(200, aRoot.statusCode());
        assertTrue(aRoot.body().contains("Order handling"), aRoot.body());
        // Without the '?', the count also takes in any root request that has no query; a total
        // still at four shows that the proxy did not forward this root request.
        assertEquals(4, upstream("modelgroups/root").size(), "served from the tree cache");
    }

    @Test
    void proxyCreatesAndDeletesASearchJob() throws Exception {
        HttpResponse<String> aCreated = proxy("POST", JOBS, "{\"filters\":[{\"metaName\":\"C_APPLICATION\"}]}");
        assertEquals(201, aCreated.statusCode());
        String sJobId = new JSONObject(aCreated.body()).getString("id");

        // The job ID arrives in braces, which are stripped before the ID goes into the path.
        assertEquals(204, proxy("DELETE", JOBS + sJobId.replace("{", "").replace("}", ""), null).statusCode());
        // Exactly one DELETE reached the ADO server, so the proxy forwarded the call instead of
        // answering it itself.
        assertEquals(1, upstream("DELETE ").size());
    }

    @Test
    void proxyRefusesPutAndPostOrDeleteOutsideTheSearchJobs() throws Exception {
        // Snapshot of the upstream log size; any forwarded request would raise it.
        int nBefore = host.ado().requests().size();
        // PUT is refused even on the search-jobs path, with 500 and without contacting the ADO
        // server.
        assertEquals(500, proxy("PUT", JOBS, "{}").statusCode());
        // The whitelist wants a '/' after search/jobs, and REST 1.0 or 2.0.
        assertEquals(500, proxy("POST", JOBS.substring(0, JOBS.length() - 1), "{}").statusCode());
        // The same search-jobs path is refused under REST 3.0.
        assertEquals(500, proxy("POST", "rest/3.0/repos/" + REPO + "/search/jobs/", "{}").statusCode());
        // DELETE is accepted only for search jobs, so deleting a model is refused.
        assertEquals(500, proxy("DELETE", "rest/2.0/repos/" + REPO + "/models/40000000-0000-4000-8000-000000000001", null).statusCode());
        assertEquals(nBefore, host.ado().requests().size(), "nothing was forwarded");
    }

    /** Requests the ADO server received that contain sPart. */
    private static List<String> upstream(String sPart) {
        // Plain substring match on entries of the form "METHOD path?query", so a fragment can
        // select by method, such as "DELETE ", or by path.
        return host.ado().requests().stream().filter(s -> s.contains(sPart)).toList();
    }
}
