/** Stand-in for the host program (Confluence): work to run in a transaction. */
package com.atlassian.sal.api.transaction;

public interface TransactionCallback<T> {
    T doInTransaction();
}
