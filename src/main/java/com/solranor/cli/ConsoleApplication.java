/*
 * Entry point that answers version flags itself and otherwise hands every argument to a picocli
 * command built on the parameter object Factory chooses, exiting with that command's code.
 */
package com.solranor.cli;

import com.solranor.cli.utils.PomParser;

import picocli.CommandLine;

public class ConsoleApplication {
    public static void main(String[] args) {
        // Each argument position is checked, so a version flag placed after other options still
        // prints and exits before picocli parses anything.
        for (String arg : args) {
            if ("--version".equals(arg) || "-v".equals(arg)) {
                System.out.println("SolraNor CLI version " + PomParser.getProjectVersion());
                System.exit(0);
            } else if ("--driver-version".equals(arg)) {
                System.out.println("SolraNor Driver version " + PomParser.getDriverVersion());
                System.exit(0);
            }
        }

        // Unmatched options become positional parameters instead of being rejected by picocli.
        int exitCode = new CommandLine(Factory.getCommandLineParameters()).setUnmatchedOptionsArePositionalParams(true).execute(args);
        System.exit(exitCode);
    }
}
