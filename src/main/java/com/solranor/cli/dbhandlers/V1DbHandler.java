/*
 * Handles V1 connections. The context id comes from the driver statement's statementId field, read
 * by reflection. cancelActiveStatement sets the cancel flag, cancels the running statement, prints
 * "Cancelled." when asked, and stops the executor service if one is set.
 */
package com.solranor.cli.dbhandlers;

import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class V1DbHandler extends DbHandler {

    private final static Logger log = LoggerFactory.getLogger(V1DbHandler.class);

    public V1DbHandler(boolean tableView, boolean showResults, String delimiter) {
        super(tableView, showResults, delimiter);
    }

    @Override
    protected String getContextId(Statement statement) throws IllegalAccessException, NoSuchFieldException {
        if (statement == null) {
            return null;
        }
        return getContextByFieldName(statement, "statementId");
    }

    @Override
    public void cancelActiveStatement(boolean printLog) throws SQLException {
        // Read once: executeQuery clears the field when the statement ends.
        Statement statement = lastStatement;
        if (statement != null) {
            // The flag is set before cancel, so when execute then fails in the query thread, its
            // catch already sees the flag and reports a cancel instead of an error.
            setStatementCancelled(true);
            statement.cancel();
            if (printLog) {
                // The empty line ends the current console line before the message.
                System.out.println();
                System.out.println("Cancelled.");
            }
        }
        if (executorService != null) {
            // This runs whether or not a statement was active.
            executorService.shutdownNow();
        }
    }
}
