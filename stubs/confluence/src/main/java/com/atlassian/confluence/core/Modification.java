/** Stand-in for the host program (Confluence): a change applied to content when a new version is saved. */
package com.atlassian.confluence.core;

public interface Modification<T> {
    void modify(T content);
}
