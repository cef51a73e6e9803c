package com.welmenix.confluence.plugin.spaceConfig;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welmenix.confluence.plugin.HostTestSupport;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

/** The web item conditions, the true side: with the ADO server and a paid licence the space tools item is listed. */
class AdoSpaceConfigMMApiConditionTest {

    @Test
    void spaceToolsItemIsListed() throws Exception {
        try (HostTestSupport aHost = HostTestSupport.startWithAdoServer("")) {
            JSONArray aItems = new JSONArray(aHost.get("/webitems?section=system.space.tools/addons&spaceKey=ADO",
                    HostTestSupport.SPACE_ADMIN).body());
            assertEquals(1, aItems.length(), aItems.toString());
            assertEquals("ado-header-settings-link", aItems.getJSONObject(0).getString("key"));
            assertEquals("/spaces/ado-header-settings.action?key=ADO", aItems.getJSONObject(0).getString("link"));
        }
    }
}
