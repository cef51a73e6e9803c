/** Stand-in for the host program (Confluence): a permission of a type granted to a group (null group: anonymous). */
package com.atlassian.confluence.security;

public class SpacePermission {
    private final String type;
    private final String group;

    public SpacePermission(String type, String group) {
        this.type = type;
        this.group = group;
    }

    public String getType() {
        return type;
    }

    public String getGroup() {
        return group;
    }
}
