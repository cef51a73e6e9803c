package com.welmenix.confluence.plugin.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welmenix.confluence.plugin.HostTestSupport;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The REST version probe against a server that serves REST 2.0 only: the version falls back to 2.0. */
class RestVersionFallbackTest {

    @Test
    void serverWithoutNewerVersionsCountsAs20() throws Exception {
        try (HostTestSupport aHost = HostTestSupport.startWithAdoServer("")) {
            aHost.ado().setVersions("2.0");
            assertEquals(200, aHost.get("/rest/ado/1.0/check-rest-version?version=2.0", HostTestSupport.USER).statusCode());
            assertEquals(404, aHost.get("/rest/ado/1.0/check-rest-version?version=2.1", HostTestSupport.USER).statusCode());
            assertEquals(List.of("GET rest/4.0/version", "GET rest/3.0/version", "GET rest/2.1/version"),
                    aHost.ado().requests().stream().filter(s -> s.endsWith("/version")).toList());

            // Below 2.1 the model viewer takes its legacy form and the chart macro warns.
            String sPage = aHost.get("/pages/viewpage.action?pageId=" + HostTestSupport.PAGE_MODELS, HostTestSupport.USER).body();
            assertTrue(sPage.contains("ado-model-viewer-legacy"), sPage);
            assertTrue(!sPage.contains("class=\"ado-chart\"") && sPage.contains("2.1"), sPage);
        }
    }
}
