package com.solranor.cli.utils;

/**
 * One range of a split load: the insert with its placeholders filled, and the range's bounds.
 */
public class QueryWithRange {
    private final String query;
    private final String from;
    private final String to;

    public QueryWithRange(String query, String from, String to) {
        this.query = query;
        this.from = from;
        this.to = to;
    }

    // public getters
    public String getQuery() {
        return query;
    }
    public String getFrom() {
        return from;
    }
    public String getTo() {
        return to;
    }
}
