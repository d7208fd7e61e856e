/*
 * Parses the option classes directly with picocli, without running the program, then checks the
 * getters and the JDBC URL each class builds. Unknown options are let through as positional values
 * so that the parameters object can collect them.
 */
package com.solranor.cli.cliparams;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import picocli.CommandLine;

class ParametersTest {

    static <T extends CommandLineParameters> T parse(T parameters, String... args) {
        // Because unmatched options are treated as positional, parsing goes past "--nope" instead
        // of failing, and the object records it.
        new CommandLine(parameters).setUnmatchedOptionsArePositionalParams(true).parseArgs(args);
        return parameters;
    }

    @Test
    void prefixesOfAnyCaseStandForTheOptionAndOthersStayUnmatched() {
        // Names match regardless of case, and prefixes match too, so --USER, --pass, --tab and
        // --databasename each resolve to an option.
        V1CommandLineParameters parameters = parse(new V1CommandLineParameters(), "--USER", "u", "--pass", "p", "--tab", "--databasename", "db", "--nope");
        assertEquals("u", parameters.getUsername());
        assertEquals("p", parameters.getPassword());
        assertTrue(parameters.isTableView());
        assertEquals("db", parameters.getDbName());
        assertEquals(List.of("--nope"), parameters.getUnmatchedOptions());
    }

    @Test
    void v1UrlEncodesThePasswordOrMasksIt() {
        V1CommandLineParameters parameters = parse(new V1CommandLineParameters(), "--username", "u", "--password", "a;b c",
                "-h", "db.local", "-p", "6000", "-d", "sales", "--ssl", "--clustered", "--chunksize", "1024", "-s", "svc");
        // toURL(false) form-encodes the password, so "a;b c" becomes a%3Bb+c and its semicolon
        // cannot split the URL, while toURL(true) replaces it with ****.
        assertEquals("jdbc:Solranor://db.local:6000/sales;user=u;password=a%3Bb+c;ssl=true;cluster=true;chunksize=1024;service=svc",
                parameters.toURL(false));
        assertEquals("jdbc:Solranor://db.local:6000/sales;user=u;password=****;ssl=true;cluster=true;chunksize=1024;service=svc",
                parameters.toURL(true));
    }

    @Test
    @Tag("blue")
    void blueUrlMasksTheTokenAndSendsOnlyAPositiveTimeout() {
        BlueCommandLineParameters parameters = parse(new BlueCommandLineParameters(), "-h", "blue.local", "--access-token", "t", "--pool", "etl");
        // Without -p the Blue URL uses port 443 and database master, and pool falls back to
        // Default; queryTimeout is absent unless a timeout is given, as with 7 below.
        assertEquals("jdbc:Solranor://blue.local:443/master;accesstoken=t;pool=etl;source=CLI", parameters.toURL(false));
        parameters = parse(new BlueCommandLineParameters(), "-h", "blue.local", "--access-token", "t", "--query-timeout", "7");
        assertEquals("jdbc:Solranor://blue.local:443/master;accesstoken=****;pool=Default;source=CLI;queryTimeout=7", parameters.toURL(true));
    }
}
