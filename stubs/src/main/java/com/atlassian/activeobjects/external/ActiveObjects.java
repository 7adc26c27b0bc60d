// Stand-in for the host server's API: the add-ons' entity store.
package com.atlassian.activeobjects.external;

import com.atlassian.sal.api.transaction.TransactionCallback;

import net.java.ao.DBParam;
import net.java.ao.RawEntity;

/** Failures are thrown as the unchecked {@link net.java.ao.ActiveObjectsException}. */
public interface ActiveObjects {

    /** A new row; its primary key is one of the params (names match case-insensitively). */
    <T extends RawEntity> T create(Class<T> type, DBParam... params);

    /** The row of this primary key, or null. */
    <T extends RawEntity> T get(Class<T> type, Object key);

    /** Every row; never null. */
    <T extends RawEntity> T[] find(Class<T> type);

    void delete(RawEntity... entities);

    /** Drops the entities' unsaved values. */
    void flush(RawEntity... entities);

    void flushAll();

    /** Runs the callback, one at a time. */
    <T> T executeInTransaction(TransactionCallback<T> callback);
}
