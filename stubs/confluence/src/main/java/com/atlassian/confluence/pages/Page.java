/** Stand-in for the host program (Confluence): a page in a space, with a parent and ancestors. */
package com.atlassian.confluence.pages;

import java.util.ArrayList;
import java.util.List;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;

public class Page extends ContentEntityObject {
    private Space space;
    private Page parent;
    private List<Page> ancestors = new ArrayList<>();

    public Page() {
    }

    public Space getSpace() {
        return space;
    }

    public void setSpace(Space space) {
        this.space = space;
    }

    public Page getParent() {
        return parent;
    }

    public void setParentPage(Page parent) {
        this.parent = parent;
    }

    /** Makes this page the child's parent. */
    public void addChild(Page child) {
        child.setParentPage(this);
    }

    public void setAncestors(List<Page> ancestors) {
        this.ancestors = new ArrayList<>(ancestors);
    }
}
