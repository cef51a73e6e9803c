package com.welmenix.confluence.plugin.license;

/**
 * Tells whether the plugin runs under a valid license. Both methods throw no checked exception,
 * since conditions and job runners call them outside any try.
 */
public interface ILicenseManager {
    /**
     * True only when a license is installed and the host reports it as valid.
     */
    boolean hasValidLicense();

    /**
     * A single-line, readable reason why the license is not valid. It goes into an HTTP header, a
     * macro message block and a job result, so it never contains a line break. "" when the
     * license is valid.
     */
    String getErrorMessage();
}
