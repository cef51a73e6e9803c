/** Stand-in for the host program (Confluence): a result list that is iterated. */
package com.atlassian.user.search.page;

public interface Pager<T> extends Iterable<T> {
}
