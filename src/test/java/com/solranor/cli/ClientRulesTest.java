/*
 * Feeds statements on standard input to the shell under V1 options and matches the text around the
 * master=> prompt. The tests cover how input is cut into statements, how an error naming an
 * expired session ends the shell, and how output options trim what is printed.
 */
package com.solranor.cli;

import static com.solranor.cli.Cli.run;
import static com.solranor.cli.Cli.v1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The rules JLineClient applies between reading input and printing results.
 */
class ClientRulesTest {

    @Test
    void shellStatementsEndAtASemicolonOutsideQuotesAndDollarBodiesWithoutComments() throws Exception {
        // Neither the semicolon inside quotes nor the one after "--" ends the first statement, but
        // the lone ";" line does; the quoted newline comes back as "a;  b", and two statements on
        // one line both run before the next prompt.
        Cli cli = run("select 'a;\nb' as q -- the end;\n;\nselect $$it's;$$ as d;\nselect 1 as one; select 2 as two; -- more\n\\q\n", v1("--no-history"));
        assertTrue(cli.out().contains("master=> a;  b\n1 row\n"), cli.out());
        assertTrue(cli.out().contains("master=> it's;\n1 row\n"), cli.out());
        assertTrue(cli.out().matches("(?s).*master=> 1\n1 row\ntime: .*s\n2\n1 row\ntime: .*s\nmaster=> "), cli.out());
        assertEquals(0, cli.exitCode);
    }

    @Test
    void anExpiredSessionEndsTheShellWithExitZero() throws Exception {
        // the stand-in never says so itself: its error for this table name holds the words
        Cli cli = run("select * from \"Session has expired or does not exist\";\nselect 5 as five;\n", v1("--no-history"));
        // Once the error names an expired session, the second statement never runs, yet the exit
        // code stays 0.
        assertFalse(cli.out().contains("5\n1 row"), cli.out());
        assertEquals(0, cli.exitCode);
    }

    @Test
    void outputOptionsDropSummaryOrRowsAndTheGridFetchesAtMost10000Rows() throws Exception {
        // --results-only drops the row count and time, and a value that holds the delimiter is
        // quoted.
        Cli cli = run("", v1("--results-only", "--delimiter=|", "-c", "select 1, 'a|b'"));
        assertEquals("1|\"a|b\"\n", cli.out());
        // With rows hidden, only the summary is left, and it counts 10.000 although the range has
        // 10001 rows.
        cli = run("", v1("--show-results=false", "--table-view", "-c", "select * from system_range(1, 10001)"));
        assertTrue(cli.out().matches("10.000 rows\ntime: .*s\n"), cli.out());
    }
}
