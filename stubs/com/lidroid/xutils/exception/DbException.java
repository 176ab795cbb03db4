// Stands in for xUtils' DbUtils (com.lidroid.xutils): a small replacement written from the project's callers.
package com.lidroid.xutils.exception;

/**
 * Thrown by DbUtils for any failed database operation.
 */
public class DbException extends Exception {

    public DbException(String detailMessage) {
        super(detailMessage);
    }

    public DbException(Throwable throwable) {
        super(throwable);
    }
}
