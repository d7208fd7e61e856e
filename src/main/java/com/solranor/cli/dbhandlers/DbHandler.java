/*
 * Owns one JDBC connection and runs the user's SQL on it, then prints the results or collects
 * them. executeQuery creates a statement for each call and publishes it in the volatile
 * lastStatement, so that cancelActiveStatement, called from another thread, can reach it. After
 * executing, it either checks the license expiration (first call), collects values for a split
 * query, or prints rows through DBTablePrinter. Errors and cancels come back as failed
 * QueryExecutionResults instead of exceptions. Subclasses supply the reflective context-id lookup
 * and the cancel logic. The cancel flag is reset before each query, and lastStatement is cleared
 * when the query ends.
 */
package com.solranor.cli.dbhandlers;

import com.solranor.cli.QueryExecutionResult;
import com.solranor.cli.utils.DBTablePrinter;
import com.solranor.cli.utils.LogManager;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DbHandler {

    private final static Logger log = LoggerFactory.getLogger(DbHandler.class);

    // Constants
    private static final int TABLE_VIEW_ROW_LIMIT = 10000;
    /**
     * Null until connectToDriver; the methods that use it log an error and return when it is null.
     */
    Connection conn;
    // volatile so a cancel from another thread sees the statement that is running
    volatile Statement lastStatement;
    String delimiter;
    boolean tableView;
    boolean showResults;
    /**
     * Written by the cancelling thread and read by the query thread, hence volatile.
     */
    volatile boolean statementCancelled;
    /**
     * Both subclasses call shutdownNow on it during a cancel when it is non-null.
     */
    volatile ExecutorService executorService;

    /**
     * Creates a new database handler.
     *
     * @param tableView   whether to view rows in mysql style view
     * @param showResults whether to print query results
     * @param delimiter   delimiter separating columns in query results
     */
    public DbHandler(boolean tableView, boolean showResults, String delimiter) {
        this.tableView = tableView;
        this.showResults = showResults;
        this.delimiter = delimiter;
        // A new handler starts with no statement and the cancel flag cleared.
        prepareQueryExecution();
    }

    public void connectToDriver(String url) throws SQLException {
        // DriverManager picks the registered driver that accepts the URL; the toURL methods prefix
        // it with jdbc:Solranor.
        conn = DriverManager.getConnection(url);
    }

    public void closeConnection() throws SQLException {
        if (conn == null) {
            log.error("driver connection is null");
            return;
        }
        try {
            conn.close();
        } catch (SQLException e) {
            // String.valueOf turns a null message into "null". An error whose message contains a
            // listed fragment, such as "Connection reset by peer", is ignored, and any other error
            // is rethrown.
            if (closeConnectionErrors.stream().noneMatch(String.valueOf(e.getMessage())::contains)) {
                // error not found - rethrow the exception
                throw e;
            }
        }
    }

    public QueryExecutionResult executeQuery(final String sqlLine, final boolean isFirstTime,
                                             final boolean isForSplitQuery, final String fromRange,
                                             final String toRange, final boolean isInteractiveModeForLicenseExpiration) {
        if (conn == null) {
            log.error("driver connection is null");
            // Callers receive null, not a failed result, when there is no connection.
            return null;
        }
        // Clears any earlier cancel, so that a stale flag does not mark this query as cancelled.
        prepareQueryExecution();

        final QueryExecutionResult result;
        try (Statement statement = conn.createStatement()) {
            long rows = 0;
            // Published before execute, so a cancel from another thread can reach the statement
            // while execute is still blocking.
            lastStatement = statement;
            log.debug("statement created {}", sqlLine);
            if (isTableView()) {
                // In table view the driver fetches at most 10000 rows and drops the rest without
                // an error.
                statement.setMaxRows(TABLE_VIEW_ROW_LIMIT);
                log.debug("set rows limit {}", TABLE_VIEW_ROW_LIMIT);
            }

            // The measured time also covers reading and printing the results, because it is taken
            // after that work.
            long startTimeMillis = System.currentTimeMillis();
            // execute returns true only when the first result is a ResultSet; updates and DDL give
            // false and print nothing.
            final boolean hasResult = lastStatement.execute(sqlLine);
            String queryContextId = getContextId(lastStatement);
            // The context set here tags the following log lines with the query id, and the finally
            // block clears it.
            LogManager.initContext(queryContextId);
            log.debug("statement executed");

            Map<String, String> valuesForSplitQuery = null;
            if (hasResult) {
                // If a cancel arrived after execute returned, the rows are not read, and the
                // result still reports success with 0 rows.
                if (!isStatementCancelled()) {
                    final ResultSet rs = lastStatement.getResultSet();
                    if (rs != null) {
                        // isFirstTime takes precedence: the first query's result set is used only
                        // for the license check and is not printed, so rows stays 0.
                        if (isFirstTime) {
                            checkExpirationDate(rs, isInteractiveModeForLicenseExpiration);
                        } else if (isForSplitQuery) {
                            // A split query collects values instead of printing them, so rows also
                            // stays 0 here.
                            valuesForSplitQuery = DBTablePrinter.getResultSetForSplit(rs, delimiter);
                        } else {
                            rows = DBTablePrinter.printQueryResults(rs, isTableView(), isShowResults(), delimiter);
                            log.debug("all results printed to screen");
                        }
                    } else {
                        log.error("result set is null");
                    }
                }
            }
            final long totalTimeMs = System.currentTimeMillis() - startTimeMillis;
            result = new QueryExecutionResult(queryContextId, totalTimeMs, hasResult, rows,
                    true, null,
                    valuesForSplitQuery, sqlLine, fromRange, toRange);
        } catch (final Exception e) {
            // Any exception raised while the cancel flag is set is reported as a cancel with a
            // null SQL line; any other exception is logged and its message returned.
            if (isStatementCancelled()) {
                log.info("Statement was cancelled.");
                return new QueryExecutionResult(null, 0, false, 0,
                        false, "Statement was cancelled.",
                        null, null, null, null);
            } else {
                log.error("Error executing query", e);
            }
            return new QueryExecutionResult(null, 0, false, 0,
                    false, e.getMessage(),
                    null, sqlLine, null, null);
        } finally {
            // Runs after the returns in the catch too, so a later cancel finds no statement and
            // the log context never leaks into the next query.
            lastStatement = null;
            LogManager.clearContext();
        }
        return result;
    }

    private void checkExpirationDate(final ResultSet rs, final boolean isInteractiveModeForLicenseExpiration) {
        try {
            // Only the first row is read.
            rs.next();
            final String expirationDate = rs.getString("expiration_date");
            final int numberOfDays = getNumberOfDays(rs);
            final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            final LocalDate expirationDateFormat = LocalDate.parse(expirationDate, formatter);
            final LocalDate today = LocalDate.now();
            // With warn days 30, an expiry 10 days from today gives 10 and a warning only in
            // interactive mode; today or earlier gives 0 or less and the expired message always;
            // 40 days gives nothing.
            final long daysBetween = ChronoUnit.DAYS.between(today, expirationDateFormat);
            if (daysBetween <= numberOfDays) {
                if (daysBetween <= 0) {
                    System.out.println(String.format(
                            "License expired. Please contact SolraNor to renew SQDB license."
                    ));
                } else {
                    if (isInteractiveModeForLicenseExpiration) {
                        System.out.println(String.format(
                                "License about to expire in %s days - license expiration date is %s. Please contact SolraNor to renew SQDB license.",
                                daysBetween, expirationDateFormat));
                    }
                }
            }
        } catch (final Exception e) {
            // A missing column or unparsable date is only logged, and the query result still
            // reports success.
            log.error("Error while calculate license expiration", e);
        }
    }

    private int getNumberOfDays(final ResultSet rs) {
        final int numberOfDays;
        try {
            // getInt returns 0 for SQL NULL, so wasNull tells a null value apart from a real 0.
            numberOfDays = rs.getInt("license_expiration_warn_days");
            if (rs.wasNull()) {
                // return 30 days in case of null value
                return 30;
            }
        } catch (final SQLException e) {
            log.warn("Could not read 'license_expiration_warn_days', using default 30", e);
            return 30;
        }
        return numberOfDays;
    }

    /**
     * Matched as substrings of the exception message in closeConnection.
     */
    public final List<String> closeConnectionErrors = Arrays.asList("Connection reset");

    private void prepareQueryExecution() {
        lastStatement = null;
        setStatementCancelled(false);
    }

    protected abstract String getContextId(Statement statement) throws IllegalAccessException, NoSuchFieldException;
    public abstract void cancelActiveStatement(boolean printLog) throws SQLException, NoSuchFieldException, IllegalAccessException;

    public String getContextByFieldName(Statement stmt, String fieldName) throws NoSuchFieldException, IllegalAccessException {
        // getDeclaredField searches only the statement's own runtime class, not its superclasses,
        // and throws NoSuchFieldException when the driver class lacks the field.
        Field contextField = stmt.getClass().getDeclaredField(fieldName);
        contextField.setAccessible(true);
        // Concatenating with "" turns a null field value into the string "null", which
        // BlueDbHandler checks for.
        return "" + contextField.get(stmt);
    }

    public void changeDatabase(final String newUrl) throws SQLException {
        if (conn == null) {
            log.error("driver connection is null");
            return;
        }
        // The old connection is closed first. If the new one fails to open, conn still holds the
        // closed connection, and connectToPreviousDatabase can open the old URL again.
        conn.close();
        conn = DriverManager.getConnection(newUrl);
    }

    public void connectToPreviousDatabase(final String oldUrl) throws SQLException {
        conn = DriverManager.getConnection(oldUrl);
    }

    // public getters
    public boolean isTableView() {
        return tableView;
    }
    public boolean isShowResults() {
        return showResults;
    }

    public boolean isStatementCancelled() {
        return statementCancelled;
    }
    public void setStatementCancelled(boolean statementCancelled) {
        this.statementCancelled = statementCancelled;
    }
}
