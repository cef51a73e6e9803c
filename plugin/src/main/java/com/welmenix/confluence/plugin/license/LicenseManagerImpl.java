package com.welmenix.confluence.plugin.license;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/**
 * Reads the license state from the host's plugin license manager on every call, so an installed,
 * renewed or removed license applies at once. No check of its own is made beyond what the host
 * reports.
 */
public class LicenseManagerImpl implements ILicenseManager {

    private static final String NO_LICENSE = "No license is installed for this app. Please contact your administrator.";

    private final PluginLicenseManager m_aPluginLicenseManager;

    public LicenseManagerImpl(PluginLicenseManager aPluginLicenseManager) {
        m_aPluginLicenseManager = aPluginLicenseManager;
    }

    @Override
    public boolean hasValidLicense() {
        Option<PluginLicense> aLicense = m_aPluginLicenseManager.getLicense();
        return aLicense.isDefined() && aLicense.get().isValid();
    }

    @Override
    public String getErrorMessage() {
        Option<PluginLicense> aLicense = m_aPluginLicenseManager.getLicense();
        if (!aLicense.isDefined()) {
            return NO_LICENSE;
        }
        if (aLicense.get().isValid()) {
            return "";
        }
        Option<LicenseError> aError = aLicense.get().getError();
        // An invalid license without a reported reason gets the general text.
        return aError.isDefined() ? getErrorText(aError.get()) : "The license for this app is not valid. Please contact your administrator.";
    }

    private static String getErrorText(LicenseError eError) {
        switch (eError) {
            case EXPIRED:
                return "The license for this app has expired. Please renew it or contact your administrator.";
            case TYPE_MISMATCH:
                return "The license type of this app does not match the license type of Confluence.";
            case USER_MISMATCH:
                return "The license of this app does not cover the number of users of Confluence.";
            case VERSION_MISMATCH:
                return "The license is not valid for this version of the app.";
            case EDITION_MISMATCH:
                return "The license edition of this app does not match the edition of Confluence.";
            default:
                return "The license for this app is not valid (" + eError.name() + "). Please contact your administrator.";
        }
    }
}
