/** Stand-in for the host program (Confluence): a space administration screen; knows its space by key. */
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.spring.container.ContainerManager;

public class SpaceAdminAction {
    private String key;
    private Space space;

    public String getKey() {
        return key;
    }

    /** Set from the request parameter "key"; the space is then looked up through the bean "spaceManager". */
    public void setKey(String key) {
        this.key = key;
        this.space = null;
    }

    public Space getSpace() {
        if (space == null && key != null) {
            SpaceManager spaceManager = (SpaceManager) ContainerManager.getComponent("spaceManager");
            space = spaceManager == null ? null : spaceManager.getSpace(key);
        }
        return space;
    }

    /** The result name of the screen's first display. */
    public String doDefault() throws Exception {
        return "input";
    }
}
