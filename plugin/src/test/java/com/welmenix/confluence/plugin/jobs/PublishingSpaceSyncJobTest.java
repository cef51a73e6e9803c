/*
 * Runs the publishing space sync job through the admin jobs endpoint on the shared host and checks
 * the global plugin settings it leaves. Each space has a JSON flag under "pub.ADOIT." plus its id.
 * The job rewrites the index key to the comma-separated ids of the spaces whose flag is true. A
 * read-only site aborts the run.
 */
package com.welmenix.confluence.plugin.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.confluence.spaces.Space;
import com.welmenix.confluence.plugin.HostTestBase;
import com.welmenix.confluence.plugin.HostTestSupport;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The publishing space sync, run through POST /admin/jobs/adoit-coisSyncPublishingSpaces/run. */
class PublishingSpaceSyncJobTest extends HostTestBase {

    private static final String RUN = "/admin/jobs/adoit-coisSyncPublishingSpaces/run";
    /**
     * The index key holds space ids joined by commas.
     */
    private static final String INDEX = "adoit.publishing.spaces";

    @Test
    void storesTheIdsOfTheSpacesWithPublishingOn() throws Exception {
        // A second space with publishing off shows that a false flag keeps a space out of the
        // index.
        Space aOther = host.services().getSpaceManager().addSpace("OFF", "Publishing off");
        long lAdoId = host.services().getSpaceManager().getSpace(HostTestSupport.SPACE_KEY).getId();
        PluginSettings aSettings = host.services().getPluginSettingsFactory().createGlobalSettings();
        aSettings.put("pub.ADOIT." + lAdoId, "{\"bPublishingEnabled\":true}");
        aSettings.put("pub.ADOIT." + aOther.getId(), "{\"bPublishingEnabled\":false}");
        // The index is seeded with an extra id, 999, and the off space, so the test shows the job
        // rebuilds the index instead of adding to it.
        aSettings.put(INDEX, "999," + aOther.getId());

        HttpResponse<String> aResponse = host.send("POST", RUN, HostTestSupport.ADMIN, null, null);
        assertEquals(200, aResponse.statusCode());
        assertEquals("SUCCESS", new JSONObject(aResponse.body()).getString("outcome"));
        // For example, "999,<OFF id>" becomes just the ADO space's id.
        assertEquals(String.valueOf(lAdoId), aSettings.get(INDEX));
    }

    @Test
    void readOnlySiteAbortsTheRun() throws Exception {
        // Read-only mode is switched back in finally because the host is shared with other tests.
        host.services().getAccessModeService().setReadOnly(true);
        try {
            JSONObject aOutcome = new JSONObject(host.send("POST", RUN, HostTestSupport.ADMIN, null, null).body());
            assertEquals("ABORTED", aOutcome.getString("outcome"));
        } finally {
            host.services().getAccessModeService().setReadOnly(false);
        }
    }
}
