// Stands in for xUtils' DbUtils (com.lidroid.xutils): a small replacement written from the project's callers.
package com.lidroid.xutils.db.sqlite;

/**
 * WHERE clause of a Selector. The callers only hand over ready-made SQL expressions.
 */
public class WhereBuilder {

    private final StringBuilder where = new StringBuilder();

    private WhereBuilder() {
    }

    public static WhereBuilder b() {
        return new WhereBuilder();
    }

    /**
     * Appends expr as it is.
     */
    public WhereBuilder expr(String expr) {
        where.append(' ').append(expr);
        return this;
    }

    @Override
    public String toString() {
        return where.toString();
    }
}
