package com.braralor.myloans.db;

/**
 * One WHERE clause of a filtered query; QueryBuilder joins them with AND.
 */
public class QueryFilter {

    private final String filter;

    public QueryFilter(String filter) {
        this.filter = filter;
    }

    public String GetFilter() {
        return filter;
    }
}
