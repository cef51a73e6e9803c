/*
 * Sets the licence the host sees through the LICENCE holder inherited from HostTestBase, then
 * calls the status endpoint. A valid licence gives 200. No licence gives 402, with the reason in a
 * license-error header.
 */
package com.welmenix.confluence.plugin.rest.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welmenix.confluence.plugin.HostTestBase;
import com.welmenix.confluence.plugin.HostTestSupport;
import com.welmenix.confluence.plugin.license.TestPluginLicenseManager;

import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The licence status, GET /rest/ado/1.0/license-status, paid and unpaid. */
class LicenseStatusTest extends HostTestBase {

    private static final String PATH = "/rest/ado/1.0/license-status";

    @Test
    void paidLicenceIsOk() throws Exception {
        // Set before the request, since the endpoint is checked against whatever LICENCE holds.
        LICENCE.set(TestPluginLicenseManager.valid());
        assertEquals(200, host.get(PATH, HostTestSupport.USER).statusCode());
    }

    @Test
    void noLicenceIsPaymentRequiredWithTheReason() throws Exception {
        LICENCE.set(TestPluginLicenseManager.none());
        HttpResponse<String> aResponse = host.get(PATH, HostTestSupport.USER);
        assertEquals(402, aResponse.statusCode());
        // allValues also proves the header appears exactly once.
        assertEquals(List.of("No license is installed for this app. Please contact your administrator."),
                aResponse.headers().allValues("license-error"));
    }
}
