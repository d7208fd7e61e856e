/*
 * Drives V1DbHandler directly against the shared H2 server, connecting before each test and
 * closing the connection after it. One test captures what executeQuery prints for a result shaped
 * like the licence query; the other checks the result of a failed statement and of one cancelled
 * from another thread.
 */
package com.solranor.cli.dbhandlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solranor.cli.Cli;
import com.solranor.cli.QueryExecutionResult;

import java.time.LocalDate;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DbHandlerTest {
    private final DbHandler handler = new V1DbHandler(false, true, ",");

    @BeforeEach
    void connect() throws Exception {
        handler.connectToDriver("jdbc:Solranor://localhost:" + Cli.PORT + "/master;user=u;password=p");
    }

    @AfterEach
    void close() throws Exception {
        handler.closeConnection();
    }

    /** What the licence check prints for an expiration date this many days away. */
    private String licenceNotice(int days, String warnDays, boolean interactive) throws Exception {
        // The query supplies the licence check's two columns: an expiration date the given number
        // of days from today, and the warning period as an int, which is null when "null" is
        // passed.
        return Cli.printed(() -> handler.executeQuery("select '" + LocalDate.now().plusDays(days) + "' as expiration_date, cast("
                + warnDays + " as int) as license_expiration_warn_days", true, false, null, null, interactive)).trim();
    }

    @Test
    void licenceExpiryNotices() throws Exception {
        String expired = "License expired. Please contact SolraNor to renew SQDB license.";
        // A date of today already counts as expired, and this notice prints even outside
        // interactive mode.
        assertEquals(expired, licenceNotice(0, "30", false));
        assertEquals("License about to expire in 5 days - license expiration date is " + LocalDate.now().plusDays(5)
                + ". Please contact SolraNor to renew SQDB license.", licenceNotice(5, "30", true));
        // The expiry warning prints only in interactive mode and only within the warning period: 5
        // days of 30 is within it, 31 of 30 is not.
        assertEquals("", licenceNotice(5, "30", false));
        assertEquals("", licenceNotice(31, "30", true));
        // no warn days: 30
        assertTrue(licenceNotice(30, "null", true).startsWith("License about to expire in 30 days"));
    }

    @Test
    void failedAndCancelledStatementsComeBackUnsuccessful() throws Exception {
        QueryExecutionResult failed = handler.executeQuery("select * from nosuch", false, false, null, null, false);
        assertFalse(failed.isSucceeded());
        assertTrue(failed.getError().contains("Table \"nosuch\" not found"), failed.getError());
        assertEquals("select * from nosuch", failed.getSql());

        // The long cross join runs on another thread; the loop waits until the handler exposes the
        // statement, then half a second more so it is executing when cancelled.
        CompletableFuture<QueryExecutionResult> running = CompletableFuture.supplyAsync(() -> handler.executeQuery(
                "select count(*) from system_range(1,100000) a, system_range(1,100000) b", false, false, null, null, false));
        while (handler.lastStatement == null) {
            Thread.sleep(50);
        }
        Thread.sleep(500);
        handler.cancelActiveStatement(false);
        QueryExecutionResult cancelled = running.get();
        assertFalse(cancelled.isSucceeded());
        // A cancelled result carries a fixed message and no SQL, unlike the failed one, which
        // keeps its statement.
        assertEquals("Statement was cancelled.", cancelled.getError());
        assertNull(cancelled.getSql());
    }
}
