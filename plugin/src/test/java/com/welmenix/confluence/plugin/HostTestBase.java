package com.welmenix.confluence.plugin;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.welmenix.confluence.plugin.license.TestPluginLicenseManager;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Base of the test classes that share one host without an ADO server, started before and stopped after the class.
 * Its plug-in licence is the one in LICENCE: paid when the class starts; tests may switch it.
 */
public abstract class HostTestBase {

    protected static final AtomicReference<PluginLicenseManager> LICENCE = new AtomicReference<>();

    protected static HostTestSupport host;

    @BeforeAll
    protected static void startHost() throws Exception {
        LICENCE.set(TestPluginLicenseManager.valid());
        host = HostTestSupport.start(() -> LICENCE.get().getLicense());
    }

    @AfterAll
    protected static void stopHost() throws Exception {
        host.close();
    }
}
