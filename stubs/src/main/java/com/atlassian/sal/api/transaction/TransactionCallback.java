// Stand-in for the host server's API: work done in one transaction.
package com.atlassian.sal.api.transaction;

public interface TransactionCallback<T> {

    T doInTransaction();
}
