/** Stand-in for the host program (Confluence): a condition that decides whether a web item is shown. */
package com.atlassian.confluence.plugin.descriptor.web.conditions;

import java.util.Map;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;

public abstract class BaseConfluenceCondition {
    /** The host's entry, with the web item's context (user, space). */
    public boolean shouldDisplay(Map<String, Object> context) {
        return shouldDisplay(new WebInterfaceContext());
    }

    protected abstract boolean shouldDisplay(WebInterfaceContext context);
}
