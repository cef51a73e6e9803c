/** Stand-in for the host program (Confluence): runs the callback; in-memory data needs no transaction. */
package stub.confluence;

import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

public class MemoryTransactionTemplate implements TransactionTemplate {
    @Override
    public <T> T execute(TransactionCallback<T> callback) {
        return callback.doInTransaction();
    }
}
