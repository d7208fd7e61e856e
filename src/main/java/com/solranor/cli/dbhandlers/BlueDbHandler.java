/*
 * Handles Blue connections. It reads the query context id from the driver statement's contextId
 * field by reflection. It cancels the running statement from another thread, logs the cancel under
 * that context id, and stops the executor service if one is set.
 */
package com.solranor.cli.dbhandlers;

import com.solranor.cli.utils.LogManager;

import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BlueDbHandler extends DbHandler {

    private final static Logger log = LoggerFactory.getLogger(BlueDbHandler.class);

    public BlueDbHandler(final boolean tableView, final boolean showResults, final String delimiter) {
        super(tableView, showResults, delimiter);
    }

    @Override
    protected String getContextId(Statement statement) throws IllegalAccessException, NoSuchFieldException {
        if (statement == null) {
            return null;
        }
        // getContextByFieldName turns a null field into the string "null", which getQueryContextId
        // treats as not set yet.
        return getContextByFieldName(statement, "contextId");
    }

    @Override
    public void cancelActiveStatement(boolean printLog) throws SQLException, NoSuchFieldException, IllegalAccessException {
        // Read once: executeQuery clears the field when the statement ends, even during the wait below.
        Statement statement = lastStatement;
        // When no query is running, only the executor shutdown below takes place.
        if (statement != null) {
            String queryContextId = getQueryContextId(statement);
            System.out.println("About to cancel statement: " + queryContextId);
            statement.cancel();
            // The flag lets executeQuery's catch report the failed execution as a cancel rather
            // than an error.
            setStatementCancelled(true);

            // The debug line is written inside a logging context set to the query's id, and that
            // context is cleared right after.
            LogManager.initContext(queryContextId);
            log.debug("statement cancelled");
            LogManager.clearContext();
        }
        if (executorService != null) {
            // shutdownNow also tries to stop running tasks, usually by interrupting them.
            executorService.shutdownNow();
        }
    }

    private String getQueryContextId(Statement lastStatement) throws IllegalAccessException, NoSuchFieldException {
        String queryContextId = getContextId(lastStatement);
        // null comes from a null statement, and "null" comes from a field that the driver has not
        // filled yet.
        if (queryContextId == null || "null".equals(queryContextId)) {
            try {
                // the context id may not be set yet - wait a second and read it again
                Thread.sleep(1000);
                // There is only one retry, so the returned id can still be null or "null".
                queryContextId = getContextId(lastStatement);
            } catch (InterruptedException e) {
                // An interrupt during the wait becomes an unchecked exception for the caller.
                throw new RuntimeException(e);
            }
        }
        return queryContextId;
    }
}
