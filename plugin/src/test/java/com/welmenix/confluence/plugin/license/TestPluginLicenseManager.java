package com.welmenix.confluence.plugin.license;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/**
 * Test-only licence manager handing in a fixed licence: none, a valid (paid) one, or one with an
 * error. Only test code may hand in a paid licence.
 */
public class TestPluginLicenseManager implements PluginLicenseManager {

    private final Option<PluginLicense> m_aLicense;

    private TestPluginLicenseManager(Option<PluginLicense> aLicense) {
        m_aLicense = aLicense;
    }

    public static TestPluginLicenseManager none() {
        return new TestPluginLicenseManager(Option.none());
    }

    public static TestPluginLicenseManager valid() {
        return new TestPluginLicenseManager(Option.some(license(true, Option.none())));
    }

    /** An invalid licence; eError null means no reason is reported. */
    public static TestPluginLicenseManager invalid(LicenseError eError) {
        return new TestPluginLicenseManager(Option.some(license(false, eError == null ? Option.none() : Option.some(eError))));
    }

    @Override
    public Option<PluginLicense> getLicense() {
        return m_aLicense;
    }

    private static PluginLicense license(boolean bValid, Option<LicenseError> aError) {
        return new PluginLicense() {
            @Override
            public boolean isValid() {
                return bValid;
            }

            @Override
            public Option<LicenseError> getError() {
                return aError;
            }
        };
    }
}
