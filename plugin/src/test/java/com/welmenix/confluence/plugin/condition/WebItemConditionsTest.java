package com.welmenix.confluence.plugin.condition;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welmenix.confluence.plugin.HostTestBase;
import com.welmenix.confluence.plugin.HostTestSupport;
import com.welmenix.confluence.plugin.license.TestPluginLicenseManager;


import org.junit.jupiter.api.Test;

/**
 * The web item conditions without an ADO server: the space tools item is listed by GET /webitems only when AdoLicenseCondition,
 * ReadWriteAccessModeCondition and AdoSpaceConfigMMApiCondition all pass; here the false side of each.
 */
class WebItemConditionsTest extends HostTestBase {

    private static final String ITEMS = "/webitems?section=system.space.tools/addons&spaceKey=ADO";

    @Test
    void eachConditionHidesTheItem() throws Exception {
        // the metamodel API condition: the plug-in is not set up, then set up with no ADO server behind
        assertEquals("[]", host.get(ITEMS, HostTestSupport.SPACE_ADMIN).body());
        assertEquals(204, host.send("PUT", "/rest/ado/1.0/", HostTestSupport.ADMIN, "application/json",
                "{\"adoWebBaseUrl\":\"http://127.0.0.1:9/\",\"adoWebRestId\":\"id\",\"adoWebRestSecret\":\"s\"}").statusCode());
        assertEquals("[]", host.get(ITEMS, HostTestSupport.SPACE_ADMIN).body());
        assertEquals("false", host.get("/rest/ado/1.0/mmapi/ADO", HostTestSupport.SPACE_ADMIN).body());
        // the licence condition
        LICENCE.set(TestPluginLicenseManager.none());
        assertEquals("[]", host.get(ITEMS, HostTestSupport.SPACE_ADMIN).body());
        LICENCE.set(TestPluginLicenseManager.valid());
        // the access mode condition
        host.services().getAccessModeService().setReadOnly(true);
        try {
            assertEquals("[]", host.get(ITEMS, HostTestSupport.SPACE_ADMIN).body());
        } finally {
            host.services().getAccessModeService().setReadOnly(false);
        }
    }
}
