package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

/**
 * Stand-in for the host program's (UPM) plug-in licence: valid, or carrying the error that makes it invalid.
 */
public interface PluginLicense {
    boolean isValid();

    Option<LicenseError> getError();
}
