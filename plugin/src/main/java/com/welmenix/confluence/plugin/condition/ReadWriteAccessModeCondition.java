/*
 * Web interface condition that shows its element only while the instance is in read-write access
 * mode, and hides it in any other mode.
 */
package com.welmenix.confluence.plugin.condition;

import com.atlassian.confluence.api.model.accessmode.AccessMode;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;

public class ReadWriteAccessModeCondition extends BaseConfluenceCondition {
    /**
     * Injected through the setter rather than the constructor, so it stays null until set;
     * shouldDisplay depends on it having been set first.
     */
    private AccessModeService accessModeService;

    @Override
    protected boolean shouldDisplay(WebInterfaceContext context) {
        return AccessMode.READ_WRITE.equals(accessModeService.getAccessMode());
    }

    /**
     * Setter for the {@link #accessModeService} property.
     * @param accessModeService The service
     */
    public void setAccessModeService(AccessModeService accessModeService) {
        this.accessModeService = accessModeService;
    }
}
