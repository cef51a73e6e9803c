package com.welmenix.confluence.plugin.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welmenix.confluence.plugin.HostTestSupport;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 27: the tree cache refresh fills the tree cache that the proxy serves. */
class CacheArtefactGroupsJobRunnerTest {

    private static HostTestSupport host;

    @BeforeAll
    static void startHost() throws Exception {
        host = HostTestSupport.startWithAdoServer("\"adoCache\":\"true\"");
    }

    @AfterAll
    static void stopHost() throws Exception {
        host.close();
    }

    @Test
    void jobFillsTheTreeCacheThatTheProxyServes() throws Exception {
        HttpResponse<String> aRun = host.send("POST", "/admin/jobs/adoit-coisCacheArtefactGroups/run", HostTestSupport.ADMIN, null, null);
        assertEquals(200, aRun.statusCode());
        assertEquals("SUCCESS", new JSONObject(aRun.body()).getString("outcome"));
        // Both trees of both repositories, in the server's language and in "de".
        assertEquals(8, host.ado().requests().stream().filter(s -> s.contains("groups/root?")).count(), host.ado().requests().toString());

        int nBefore = host.ado().requests().size();
        // A language that is not configured is served from the server language's tree.
        for (String sLanguage : new String[] {"en", "de", "fr"}) {
            HttpResponse<String> aTree = host.get("/plugins/servlet/ado-connector/adoit/rest/3.0/repos/"
                    + "10000000-0000-4000-8000-000000000001/modelgroups/root?useCache=true", HostTestSupport.USER,
                    "Accept-Language", sLanguage);
            assertEquals(200, aTree.statusCode());
            JSONObject aRoot = new JSONObject(aTree.body()).getJSONObject("group");
            assertEquals(sLanguage.equals("de") ? "Prozesse" : "Processes", aRoot.getJSONArray("subgroups").getJSONObject(0).getString("name"));
        }
        assertEquals(nBefore, host.ado().requests().size(), "served from the tree cache");
    }
}
