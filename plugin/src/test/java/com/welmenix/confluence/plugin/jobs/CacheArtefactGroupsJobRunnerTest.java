/*
 * Tests the job that fills the tree cache on one host whose global settings point at an ADO test
 * server with adoCache on. All tests share the host. The job is run by a POST to the admin jobs
 * endpoint, and its JSON outcome is read. The ADO server's request log shows which trees the job
 * fetched and whether later proxy reads reached the server. Tests that change the server's REST
 * versions restore 2.0, 2.1 and 3.0 in finally, because the tests share the host and their order
 * is not fixed.
 */
package com.welmenix.confluence.plugin.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welmenix.confluence.plugin.HostTestSupport;

import java.net.http.HttpResponse;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The tree cache refresh fills the tree cache that the proxy serves, and fails when the trees cannot be fetched. */
class CacheArtefactGroupsJobRunnerTest {

    /**
     * One host serves every test of the class, so state a test changes must be put back before it
     * ends.
     */
    private static HostTestSupport host;

    @BeforeAll
    static void startHost() throws Exception {
        // The extra JSON member is appended to the global settings PUT by startWithAdoServer and
        // turns the cache on.
        host = HostTestSupport.startWithAdoServer("\"adoCache\":\"true\"");
    }

    @AfterAll
    static void stopHost() throws Exception {
        host.close();
    }

    @Test
    void jobFillsTheTreeCacheThatTheProxyServes() throws Exception {
        // The request log grows over the whole class, so only the entries after this index belong
        // to this run.
        int nStart = host.ado().requests().size();
        HttpResponse<String> aRun = host.send("POST", "/admin/jobs/adoit-coisCacheArtefactGroups/run", HostTestSupport.ADMIN, null, null);
        assertEquals(200, aRun.statusCode());
        assertEquals("SUCCESS", new JSONObject(aRun.body()).getString("outcome"));
        // Both trees of both repositories, in the server's language and in "de".
        List<String> aRequests = host.ado().requests();
        // The count is 2 repositories × 2 trees × 2 languages = 8 requests for a group root.
        assertEquals(8, aRequests.subList(nStart, aRequests.size()).stream().filter(s -> s.contains("groups/root?")).count(), aRequests.toString());

        // The log size is taken before the three proxy reads; if it is unchanged at the end, no
        // read reached the ADO server.
        int nBefore = host.ado().requests().size();
        // A language that is not configured is served from the server language's tree.
        for (String sLanguage : new String[] {"en", "de", "fr"}) {
            HttpResponse<String> aTree = host.get("/plugins/servlet/ado-connector/adoit/rest/3.0/repos/"
                    + "10000000-0000-4000-8000-000000000001/modelgroups/root?useCache=true", HostTestSupport.USER,
                    "Accept-Language", sLanguage);
            assertEquals(200, aTree.statusCode());
            JSONObject aRoot = new JSONObject(aTree.body()).getJSONObject("group");
            // "fr" is not in the configured languages "en,de", so it gets the English names, the
            // same as "en".
            assertEquals(sLanguage.equals("de") ? "Prozesse" : "Processes", aRoot.getJSONArray("subgroups").getJSONObject(0).getString("name"));
        }
        assertEquals(nBefore, host.ado().requests().size(), "served from the tree cache");
    }

    /** A server that serves REST 4.0: after the admin's cache initialisation, 4.0 tree requests are served from the cache. */
    @Test
    void rest40TreesAreServedFromTheCache() throws Exception {
        // Adding 4.0 lets the version probe find a newer REST version.
        host.ado().setVersions("2.0", "2.1", "3.0", "4.0");
        try {
            // The cache is rebuilt for the new version before any 4.0 tree request is made.
            assertEquals(200, host.get("/rest/ado/1.0/initcache", HostTestSupport.ADMIN).statusCode());
            int nBefore = host.ado().requests().size();
            HttpResponse<String> aTree = host.get("/plugins/servlet/ado-connector/adoit/rest/4.0/repos/"
                    + "10000000-0000-4000-8000-000000000001/modelgroups/root?useCache=true", HostTestSupport.USER, "Accept-Language", "en");
            assertEquals(200, aTree.statusCode());
            // The request log is the failure message, so any request that slipped through to the
            // server is shown.
            assertEquals(nBefore, host.ado().requests().size(), host.ado().requests().toString());
        } finally {
            // Restoring the versions alone is not enough; the cache is also initialised again, so
            // the other tests see 3.0 trees.
            host.ado().setVersions("2.0", "2.1", "3.0");
            host.get("/rest/ado/1.0/initcache", HostTestSupport.ADMIN);
        }
    }

    @Test
    void runFailsWhenTheTreesCannotBeFetched() throws Exception {
        // With no versions, the server serves no REST version, so no tree can be fetched and the
        // job must report FAILED.
        host.ado().setVersions();
        try {
            HttpResponse<String> aRun = host.send("POST", "/admin/jobs/adoit-coisCacheArtefactGroups/run", HostTestSupport.ADMIN, null, null);
            assertEquals("FAILED", new JSONObject(aRun.body()).getString("outcome"), aRun.body());
        } finally {
            host.ado().setVersions("2.0", "2.1", "3.0");
        }
    }
}
