/*
 * Runs the program in a child JVM with Blue connection options and checks its combined output and
 * exit code, all through the shared Cli helper. The run helper feeds standard input and waits for
 * the end, while cancelLongStatement drives a pseudo-terminal and waits for each prompt. The blue
 * tag limits these tests to runs where that tag is selected.
 */
package com.solranor.cli;

import static com.solranor.cli.Cli.blue;
import static com.solranor.cli.Cli.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs whose Blue side differs, run in the -Pblue build as users run them.
 */
@Tag("blue")
class BlueJobsTest {

    @Test
    void helpListsTheBlueOptions() throws Exception {
        Cli cli = run("", "--help");
        // The Blue help must carry the token and internal options and must leave out the V1
        // username option.
        assertTrue(cli.out().contains("--access-token=<accessToken>") && cli.out().contains("--internal"), cli.out());
        assertFalse(cli.out().contains("--username"), cli.out());
        assertEquals(0, cli.exitCode);
    }

    @Test
    void hostAndAccessTokenAreRequiredAndTheTokenNotEmpty() throws Exception {
        // Each missing required option is reported on its own: with only the token the host is
        // named, and with only the host the token is named.
        Cli cli = run("", "--access-token", "x");
        assertTrue(cli.out().startsWith("Missing required option: '--host=<dbHost>'"), cli.out());
        assertEquals(1, cli.exitCode);

        cli = run("", "-h", "localhost");
        assertTrue(cli.out().startsWith("Missing required option: '--access-token=<accessToken>'"), cli.out());
        assertEquals(1, cli.exitCode);

        // An empty value after "=" gets past the required-option check but fails the later
        // emptiness check, still with exit code 1.
        cli = run("", "-h", "localhost", "--access-token=");
        assertTrue(cli.out().contains("Access token is empty"), cli.out());
        assertEquals(1, cli.exitCode);
    }

    @Test
    void connectFailureShowsTheMaskedUrl() throws Exception {
        // The port came from a socket that was opened and closed again, so every attempt fails;
        // the printed URL shows the token as four asterisks and carries the timeout given on the
        // command line.
        int closedPort = Cli.closedPort();
        Cli cli = run("", "-h", "localhost", "-p", String.valueOf(closedPort), "--access-token", "secret", "--query-timeout", "5", "-c", "select 1");
        assertTrue(cli.out().contains("Failed to connect to the driver after 3 attempts\nConnection URL: jdbc:Solranor://localhost:"
                + closedPort + "/master;accesstoken=****;pool=Default;source=CLI;queryTimeout=5\n"), cli.out());
        assertEquals(1, cli.exitCode);
    }

    @Test
    void gridByDefaultAndQueryIdInInternalMode() throws Exception {
        // With --internal the grid is the default output, each column padded to its widest value
        // ("xy" makes b two wide), and a 36-character query id follows the time line.
        Cli cli = run("", blue("--internal", "-c", "select 1 as a, 'xy' as b"));
        assertTrue(cli.out().matches("\\+-\\+--\\+\n\\|a\\|b \\|\n\\+-\\+--\\+\n\\|1\\|xy\\|\n\\+-\\+--\\+\n\n"
                + "1 row\ntime: .*s\nQuery ID: \\[[0-9a-f-]{36}\\]\n"), cli.out());
        assertEquals(0, cli.exitCode);
    }

    @Test
    void ctrlCCancelsTheRunningStatement(@TempDir Path dir) throws Exception {
        Cli cli = Cli.cancelLongStatement(dir, blue("--no-history")).await("About to cancel statement: ").await("master=> ");
        cli.write("\\q\n").finish();
        // The cancel message carries the statement's 36-character id, and the line ends in CRLF
        // because output passes through the pseudo-terminal.
        assertTrue(cli.out().matches("(?s).*About to cancel statement: [0-9a-f-]{36}\r\n.*"), cli.out());
        assertEquals(0, cli.exitCode);
    }
}
