/*
 * Checks DBTablePrinter against H2 in-memory databases: the grid printed from a cached row set,
 * and the single-row map taken from a @@SetResult query.
 */
package com.solranor.cli.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.solranor.cli.Cli;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Map;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

import org.junit.jupiter.api.Test;

class DBTablePrinterTest {

    private static ResultSet query(Connection connection, String sql) throws Exception {
        return connection.createStatement().executeQuery(sql);
    }

    @Test
    void gridSpansMultiLineCellsAndCutsBlobText() throws Exception {
        String out;
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:")) {
            CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
            // Column m holds three lines, while b holds one value of 501 characters and one of
            // 500, so the width cap is tested on both sides.
            rows.populate(query(connection, "select 'a' || char(10) || 'bb' || char(10) || 'c' as \"m\", 7 as \"n\", repeat('x', 501) as \"b\" "
                    + "union all select 'd', 8, repeat('y', 500)"));
            // the server's BLOB type, which H2 names otherwise
            ((RowSetMetaDataImpl) rows.getMetaData()).setColumnTypeName(3, "BLOB");
            // printQueryResults returns the number of rows it printed, here 2.
            out = Cli.printed(() -> assertEquals(2, DBTablePrinter.printQueryResults(rows, true, true, ",")));
        }
        String line = "+--+-+" + "-".repeat(500) + "+\n";
        // The 501-character BLOB value is cut to 497 characters plus "...", 500 in all, while the
        // 500-character one prints whole. The three-line cell takes three grid lines, quoted from
        // its first line to its last, and the other columns are blank on the extra lines.
        String cut = "x".repeat(497) + "...";
        assertEquals(line + "|m |n|b" + " ".repeat(499) + "|\n" + line
                + "|\"a|7|" + cut + "|\n|bb| |" + " ".repeat(500) + "|\n|c\"| |" + " ".repeat(500) + "|\n" + line
                + "|d |8|" + "y".repeat(500) + "|\n" + line + "\n", out);
    }

    @Test
    void setResultNeedsExactlyOneRow() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:")) {
            // The keys are the upper-case column names H2 returns, and the date comes back as
            // text.
            assertEquals(Map.of("MIN", "1", "MAX", "2024-01-02"),
                    DBTablePrinter.getResultSetForSplit(query(connection, "select 1 as min, date '2024-01-02' as max"), ","));
            // A result with two rows yields null.
            assertNull(DBTablePrinter.getResultSetForSplit(query(connection, "select 1 as min from system_range(1, 2)"), ","));
        }
    }
}
