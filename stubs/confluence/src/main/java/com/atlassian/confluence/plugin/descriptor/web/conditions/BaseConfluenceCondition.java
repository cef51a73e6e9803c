/** Stand-in for the host program (Confluence): a condition that decides whether a web item is shown. */
package com.atlassian.confluence.plugin.descriptor.web.conditions;

import java.util.Map;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

public abstract class BaseConfluenceCondition {
    /**
     * The host's entry: context may hold "user" (ConfluenceUser; default: the current user) and "space" (Space).
     */
    public boolean shouldDisplay(Map<String, Object> context) {
        Object user = context.get("user");
        return shouldDisplay(new WebInterfaceContext(
                user instanceof ConfluenceUser ? (ConfluenceUser) user : AuthenticatedUserThreadLocal.get(),
                (Space) context.get("space")));
    }

    protected abstract boolean shouldDisplay(WebInterfaceContext context);
}
