/*
 * Value holder filled by its only constructor and read through getters: JLineClient uses succeeded
 * and error to decide whether to throw, hasResult, rows and totalTimeMs for the summary lines,
 * valuesForSplitQuery for @@SetResult, and sql with fromRange and toRange to report each parallel
 * range.
 */
package com.solranor.cli;

import java.util.Map;

public class QueryExecutionResult {
    /**
     * Fields are package-private and not final, so code in com.solranor.cli can change them after
     * construction.
     */
    String queryContextId;
    long totalTimeMs;
    boolean hasResult;
    long rows;
    boolean succeeded;
    String error;
    Map<String, String> valuesForSplitQuery = null;
    String sql = null;
    String fromRange = null;
    String toRange = null;

    public String getQueryContextId(){
        return queryContextId;
    }

    public long getTotalTimeMs() {
        return totalTimeMs;
    }

    public boolean isHasResult() {
        return hasResult;
    }

    public long getRows() {
        return rows;
    }

    public boolean isSucceeded() {
        return succeeded;
    }

    public String getError() {
        return error;
    }

    public Map<String, String> getValuesForSplitQuery() {
        return valuesForSplitQuery;
    }

    public String getSql() {
        return sql;
    }

    public String getFromRange() {
        return fromRange;
    }

    public String getToRange() {
        return toRange;
    }

    /**
     * The constructor assigns every field, so the null initializers above never outlast it.
     */
    public QueryExecutionResult(String queryContextId, long totalTimeMs, boolean hasResult, long rows, boolean succeeded, String error, Map<String, String> valuesForSplitQuery, String sql, String fromRange, String toRange) {
        this.queryContextId = queryContextId;
        this.totalTimeMs = totalTimeMs;
        this.hasResult = hasResult;
        this.rows = rows;
        this.succeeded = succeeded;
        this.error = error;
        this.valuesForSplitQuery = valuesForSplitQuery;
        this.sql = sql;
        this.fromRange = fromRange;
        this.toRange = toRange;
    }
}
