/*
 * Web interface condition that shows its element only while the injected license manager reports a
 * valid license. The check runs each time the condition is evaluated, so a license change takes
 * effect on the next evaluation.
 */
package com.welmenix.confluence.plugin.condition;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.welmenix.confluence.plugin.license.ILicenseManager;

public class AdoLicenseCondition extends BaseConfluenceCondition {

    private final ILicenseManager licenseManager;

    public AdoLicenseCondition(ILicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    @Override
    protected boolean shouldDisplay(WebInterfaceContext context) {
        return licenseManager.hasValidLicense();
    }

}
