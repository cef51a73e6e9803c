package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/**
 * Stand-in for the host program's (UPM) plug-in licence manager: the licence installed for this plug-in, if any.
 */
public interface PluginLicenseManager {
    Option<PluginLicense> getLicense();
}
