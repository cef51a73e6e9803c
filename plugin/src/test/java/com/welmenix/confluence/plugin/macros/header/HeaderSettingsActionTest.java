/*
 * Requests the space header settings screen for space ADO as the space admin, using the host from
 * HostTestBase. It checks that the heading names the space and that the page carries its key in a
 * data attribute.
 */
package com.welmenix.confluence.plugin.macros.header;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welmenix.confluence.plugin.HostTestBase;
import com.welmenix.confluence.plugin.HostTestSupport;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** The space header settings screen, /spaces/ado-header-settings.action?key=ADO (AdoHeaderSettings). */
class HeaderSettingsActionTest extends HostTestBase {

    /**
     * The key parameter picks the space, and both the heading and data-space-key are checked
     * against that key.
     */
    private static final String PATH = "/spaces/ado-header-settings.action?key=ADO";

    @Test
    void spaceAdminGetsTheScreen() throws Exception {
        HttpResponse<String> aResponse = host.get(PATH, HostTestSupport.SPACE_ADMIN);
        assertEquals(200, aResponse.statusCode());
        assertTrue(aResponse.body().contains("<h1>Properties settings of the space ADO space (ADO)</h1>"), aResponse.body());
        assertTrue(aResponse.body().contains("data-space-key=\"ADO\""), aResponse.body());
    }
}
