/** Stand-in for the host program (Confluence): runs work in a transaction. */
package com.atlassian.sal.api.transaction;

public interface TransactionTemplate {
    <T> T execute(TransactionCallback<T> callback);
}
