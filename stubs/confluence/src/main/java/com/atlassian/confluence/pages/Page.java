/** Stand-in for the host program (Confluence): a page in a space, with a parent, children and ancestors. */
package com.atlassian.confluence.pages;

import java.util.ArrayList;
import java.util.List;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;

public class Page extends ContentEntityObject {
    private Space space;
    private Page parent;
    private List<Page> children = new ArrayList<>();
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

    public List<Page> getChildren() {
        return children;
    }

    /** Adds the page as a child (once) and makes this page its parent. */
    public void addChild(Page child) {
        if (!children.contains(child)) {
            children.add(child);
        }
        child.setParentPage(this);
    }

    public void removeChild(Page child) {
        children.remove(child);
    }

    public List<Page> getAncestors() {
        return ancestors;
    }

    public void setAncestors(List<Page> ancestors) {
        this.ancestors = new ArrayList<>(ancestors);
    }

    /** A shallow copy with its own properties and its own lists of children and ancestors. */
    @Override
    public Object clone() {
        Page copy = (Page) super.clone();
        copy.children = new ArrayList<>(children);
        copy.ancestors = new ArrayList<>(ancestors);
        return copy;
    }
}
