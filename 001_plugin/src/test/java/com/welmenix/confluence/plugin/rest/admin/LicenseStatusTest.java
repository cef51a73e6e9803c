package com.welmenix.confluence.plugin.rest.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.welmenix.confluence.plugin.HostTestSupport;
import com.welmenix.confluence.plugin.license.TestPluginLicenseManager;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 5: the licence status, GET /rest/ado/1.0/license-status, paid and unpaid. */
class LicenseStatusTest {

    private static final String PATH = "/rest/ado/1.0/license-status";
    private static final AtomicReference<PluginLicenseManager> LICENCE = new AtomicReference<>();

    private static HostTestSupport host;

    @BeforeAll
    static void startHost() throws Exception {
        host = HostTestSupport.start(() -> LICENCE.get().getLicense());
    }

    @AfterAll
    static void stopHost() throws Exception {
        host.close();
    }

    @Test
    void paidLicenceIsOk() throws Exception {
        LICENCE.set(TestPluginLicenseManager.valid());
        assertEquals(200, host.get(PATH, HostTestSupport.USER).statusCode());
    }

    @Test
    void noLicenceIsPaymentRequiredWithTheReason() throws Exception {
        LICENCE.set(TestPluginLicenseManager.none());
        HttpResponse<String> aResponse = host.get(PATH, HostTestSupport.USER);
        assertEquals(402, aResponse.statusCode());
        assertEquals(List.of("No license is installed for this app. Please contact your administrator."),
                aResponse.headers().allValues("license-error"));
    }
}
