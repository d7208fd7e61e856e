/*
 * Runs each job of the V1 build as a user would, through the Cli helper: a child JVM started with
 * the given arguments and standard input, whose combined output and exit code are then matched,
 * against the shared H2 TCP server. Some tests drive a pseudo-terminal and wait for each prompt
 * before typing the next line. Others write a script to a temporary directory, or read back the
 * history and log files the program leaves in its working directory.
 */
package com.solranor.cli;

import static com.solranor.cli.Cli.run;
import static com.solranor.cli.Cli.v1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test for each job of the V1 build (the driver version in both builds), run as users run it:
 * the program in a child JVM, against the stand-in driver and an H2 server.
 */
class JobsTest {

    @Test
    void versionInAnyPositionWithoutConnecting() throws Exception {
        // "-v" placed after an option whose value is ";" still prints only the version and exits
        // 0; the expected version comes from a system property of the test JVM.
        Cli cli = run("", "--delimiter", ";", "-v");
        assertEquals("SolraNor CLI version " + System.getProperty("project.version") + "\n", cli.out());
        assertEquals(0, cli.exitCode);
    }

    @Test
    @Tag("both")
    void driverVersion() throws Exception {
        // Tagged "both", so this job is checked in both builds.
        Cli cli = run("", "--driver-version");
        assertEquals("SolraNor Driver version " + System.getProperty("driver.version") + "\n", cli.out());
        assertEquals(0, cli.exitCode);
    }

    @Test
    void helpListsTheV1Options() throws Exception {
        Cli cli = run("", "--help");
        assertTrue(cli.out().startsWith("Usage: java -jar <path_to_jar> [options]"), cli.out());
        assertTrue(cli.out().contains("--username=<username>"), cli.out());
        assertEquals(0, cli.exitCode);
    }

    @Test
    void optionPrefixesUnknownAndMissingOptions() throws Exception {
        // The abbreviated names --user, --pass, --po and --comm stand for the full options, so
        // this run connects and prints the row.
        Cli cli = run("", "--user", "u", "--pass", "p", "--po", String.valueOf(Cli.PORT), "--comm", "select 6 as six");
        assertTrue(cli.out().startsWith("6\n1 row\n"), cli.out());
        assertEquals(0, cli.exitCode);

        // An unknown option and a password without a username each end the run with exit code 1
        // before any statement runs.
        cli = run("", v1("--bogus"));
        assertTrue(cli.out().startsWith("solranor: unrecognized argument: '--bogus'"), cli.out());
        assertEquals(1, cli.exitCode);

        cli = run("", "--password", "p");
        assertTrue(cli.out().startsWith("Missing required option: '--username=<username>'"), cli.out());
        assertEquals(1, cli.exitCode);
    }

    @Test
    void connectFailsAfterThreeAttemptsWithMaskedPasswordAndPromptsForAMissingOne() throws Exception {
        int closedPort = Cli.closedPort();
        Cli cli = run("", "--username", "u", "--password", "a;b", "-p", String.valueOf(closedPort), "-c", "select 1");
        assertTrue(cli.out().contains("Failed to connect to the driver after 3 attempts\nConnection URL: jdbc:Solranor://127.0.0.1:"
                + closedPort + "/master;user=u;password=****;ssl=false;cluster=false;chunksize=131072;service=solranor"), cli.out());
        assertEquals(1, cli.exitCode);

        // Without --password the program reads one line of standard input as the password, and the
        // row then follows the "Password: " prompt on the same line.
        cli = run("secret\n", "--username", "u", "-p", String.valueOf(Cli.PORT), "-c", "select 5 as five");
        assertTrue(cli.out().contains("Password: 5\n1 row\n"), cli.out());
        assertEquals(0, cli.exitCode);
    }

    @Test
    void inlineStatementsPrintRowsThenStopOnAFailure() throws Exception {
        // Rows print as comma-separated values, with a field that holds a comma quoted and null
        // shown as \N; the create and insert statements each print "executed" and a time.
        Cli cli = run("", v1("-c", "create table t6(id int, s varchar(10)); insert into t6 values (1,'a,b'),(2,null); select * from t6"));
        assertTrue(cli.out().matches("executed\ntime: .*s\nexecuted\ntime: .*s\n1,\"a,b\"\n2,\\\\N\n2 rows\ntime: .*s\n"), cli.out());
        assertEquals(0, cli.exitCode);

        // The first statement fails, so the second never runs and the exit code is 1.
        cli = run("", v1("-c", "select * from nosuch6; select 'after' as x"));
        assertTrue(cli.out().contains("Table \"nosuch6\" not found"), cli.out());
        assertFalse(cli.out().contains("after\n"), cli.out());
        assertEquals(1, cli.exitCode);
    }

    @Test
    void scriptFileRunsInOrderUntilTheFirstFailure(@TempDir Path dir) throws Exception {
        // Statements span lines and carry "--" comments that must neither end nor break them; the
        // failure in the fourth statement stops the fifth.
        Path file = Files.writeString(dir.resolve("load.sql"), "create table t7(id int); -- a table\n"
                + "insert into t7\n  values (1), -- first\n  (2);\n"
                + "select count(*) from t7;\nselect * from nosuch7;\nselect 'after' as x;\n");
        Cli cli = run("", v1("-f", file.toString()));
        assertTrue(cli.out().matches("(?s)executed\n.*executed\n.*2\n1 row\n.*Table \"nosuch7\" not found.*"), cli.out());
        assertFalse(cli.out().contains("after\n"), cli.out());
        assertEquals(1, cli.exitCode);

        // A script file that does not exist is reported by its name.
        cli = run("", v1("-f", "nosuch.sql"));
        assertTrue(cli.out().startsWith("Input file nosuch.sql was not found"), cli.out());
    }

    @Test
    void interactiveShellInATerminal(@TempDir Path dir) throws Exception {
        // With a pseudo-terminal the shell starts in interactive mode, and output line ends become
        // CRLF, so each await looks for "\r\n".
        Cli cli = new Cli(dir, true, v1());
        cli.await("Interactive client mode\r\nTo quit, use ^D or \\q.").await("master=> ");
        // Tab completes "sel"; a lone ";" and an error leave the shell going; Ctrl+R finds the first statement
        cli.write("sel\t 40+2 as c;\n").await("42\r\n1 row").await("master=> ");
        cli.write(";\n").await("master=> ").write("select * from nosuch8;\n").await("not found").await("master=> ");
        cli.write("\u001240+\n").await("42\r\n1 row").await("master=> ");
        // "exit;" ends the shell, after which the history file in the working directory holds the
        // first statement.
        cli.write("exit;\n").await("JDBC client tool has finished.").finish();
        assertEquals(0, cli.exitCode);
        assertTrue(Files.readString(dir.resolve(".java_cli_history.txt")).contains("40+2 as c;"));

        // without history, and Ctrl+D (end of input) leaves
        Files.createDirectories(dir.resolve("x"));
        // Without a terminal, the closed standard input acts as end of input and ends the shell
        // with exit code 0; --no-history leaves no history file in this fresh directory.
        cli = new Cli(dir.resolve("x"), false, v1("--no-history")).write("select 3;\n").finish();
        assertTrue(cli.out().contains("master=> 3\n1 row\n"), cli.out());
        assertEquals(0, cli.exitCode);
        assertFalse(Files.exists(dir.resolve("x/.java_cli_history.txt")));
    }

    @Test
    void switchDatabase() throws Exception {
        // \c and \connect switch the database and the prompt; a name that does not exist keeps the
        // current one, a bare \c asks for a name, and "use database" switches back.
        Cli cli = run("create schema s9;\n\\c s9\nselect current_schema;\n\\connect nosuch\nselect current_schema;\n"
                + "\\c;\nuse database master;\nselect current_schema;\n\\q\n", v1());
        assertTrue(cli.out().contains("s9=> s9\n1 row\n"), cli.out());
        assertTrue(cli.out().contains("Cannot connect to database [nosuch] as it does not exist.\ns9=> s9\n1 row\n"), cli.out());
        assertTrue(cli.out().contains("Please specify the database name to connect to"), cli.out());
        assertTrue(cli.out().contains("executed\ntime: ") && cli.out().contains("master=> master\n1 row\n"), cli.out());
        assertEquals(0, cli.exitCode);

        // also without the summary lines
        cli = run("use database s9;\nselect current_schema;\n", v1("--results-only"));
        // Even with --results-only, the prompt follows the switch made by "use database".
        assertTrue(cli.out().contains("s9=> s9\n"), cli.out());
    }

    @Test
    void ctrlCCancelsTheRunningStatement(@TempDir Path dir) throws Exception {
        // Ctrl+C during the long cross join prints "Cancelled." and the shell goes on to run the
        // next statement.
        Cli cli = Cli.cancelLongStatement(dir, v1("--no-history")).await("Cancelled.").await("master=> ");
        cli.write("select 40+2;\n").await("42\r\n1 row").await("master=> ").write("\\q\n").finish();
        assertEquals(0, cli.exitCode);
    }

    @Test
    void splitLoadRunsTheRangesInParallel(@TempDir Path dir) throws Exception {
        // The first directive comes before any @@SetResult, so it prints an error and the script
        // goes on. The tables are then filled with ids 1 to 10 and dates 2024-01-02 to 2024-01-11.
        // The number split then makes three ranges and the date split two.
        Path file = Files.writeString(dir.resolve("split.sql"),
                "@@SplitQueryByNumber instances=3, from=v[0].min, to=v[0].max insert into dst11 select * from src11 where id between ${from} and ${to};\n"
                + "create table src11(id int, d date);\ncreate table dst11(id int, d date);\n"
                + "insert into src11 select \"X\", dateadd(day, \"X\", date '2024-01-01') from system_range(1, 10);\n"
                + "@@SetResult v select min(id) as min, max(id) as max from src11;\n"
                + "@@SplitQueryByNumber instances=3, from=v[0].min, to=v[0].max insert into dst11 select * from src11 where id between ${from} and ${to};\n"
                + "@@SetResult v select min(d) as min, max(d) as max from src11;\n"
                + "@@SplitQueryByDate instances=2, from=v[0].min, to=v[0].max insert into dst11 select * from src11 where d between '${from}' and '${to}';\n"
                + "select count(*), count(distinct id) from dst11;\n");
        Cli cli = run("", v1("-f", file.toString()));
        assertTrue(cli.out().startsWith("Error: Please define the min/max values with a @@SetResult query before running @@SplitQuery.\n"), cli.out());
        for (String range : List.of("1 <-- -->  3", "4 <-- -->  6", "7 <-- -->  10", "2024-01-02 <-- -->  2024-01-06", "2024-01-07 <-- -->  2024-01-11")) {
            assertTrue(cli.out().contains("--->Query, with range: " + range + " Executed!\nTime: "), cli.out());
        }
        // Each split inserts all 10 source rows once, giving 20 rows with 10 distinct ids, so no
        // range overlaps another or misses a row.
        assertTrue(cli.out().contains("Total time: ") && cli.out().contains("20,10\n1 row"), cli.out());
        assertEquals(0, cli.exitCode);
    }

    @Test
    void valuesAreFormatted() throws Exception {
        // Null prints as \N and booleans as 1 and 0. A plain timestamp is cut to milliseconds,
        // while the zoned one keeps nanoseconds and its offset. Embedded quotes are doubled, a
        // value with a newline is quoted, arrays print as bracketed lists, and 1e10 prints as
        // plain digits.
        Cli cli = run("", v1("-c", "select null, true, false, timestamp '2024-01-02 03:04:05.678912', "
                + "timestamp with time zone '2024-01-02 03:04:05.123456789+02:00', 'a,\"b', 'l1' || char(10) || 'l2', "
                + "array['x','y'], array[1,2], 1e10"));
        assertTrue(cli.out().startsWith("\\N,1,0,2024-01-02 03:04:05.678,2024-01-02 03:04:05.123456789 +02:00,"
                + "\"a,\"\"b\",\"l1\nl2\",[\"x\",\"y\"],[1,2],10000000000\n1 row\n"), cli.out());
    }

    @Test
    void logFileGetsTaggedDebugRecords(@TempDir Path dir) throws Exception {
        // --log-file writes a single file named by date and time into the working directory; it
        // must hold the DbHandler debug record tagged with the thread and a 36-character id.
        Cli cli = new Cli(dir, false, v1("--log-file", "-c", "select 1")).finish();
        assertEquals(0, cli.exitCode);
        List<Path> logs;
        try (Stream<Path> files = Files.list(dir)) {
            logs = files.filter(f -> f.getFileName().toString().matches("\\d{8}T\\d{6}\\.log")).collect(Collectors.toList());
        }
        assertEquals(1, logs.size());
        String log = Files.readString(logs.get(0));
        assertTrue(log.matches("(?s).*\\[DEBUG\\] \\[main\\] \\[[0-9a-f-]{36}\\] \\[c.solranor.cli.dbhandlers.DbHandler\\] - statement executed.*"), log);
    }
}
