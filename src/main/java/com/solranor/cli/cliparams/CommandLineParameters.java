/*
 * Holds the picocli options shared by both server flavours and is the Runnable that picocli
 * invokes after parsing. run rejects unmatched arguments and then calls the subclass's
 * parametersValidation. It builds a DbHandler through Factory from the table-view, show-results
 * and delimiter settings, and passes itself and the handler to JLineClient. The client's
 * event-loop result becomes the process exit code, and a caught exception or any unmatched
 * argument gives 1. Subclasses add the connection options and build the URL in toURL.
 */
package com.solranor.cli.cliparams;

import com.solranor.cli.Factory;
import com.solranor.cli.JLineClient;
import com.solranor.cli.dbhandlers.DbHandler;
import com.solranor.cli.utils.PartialMatchProcessor;

import java.io.Serializable;
import java.util.List;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Help;
import picocli.CommandLine.Option;

@Command(customSynopsis = {
        "java -jar <path_to_jar> [options]"}, description = "Options:", preprocessor = PartialMatchProcessor.class, exitCodeOnInvalidInput = 1)
public abstract class CommandLineParameters implements Runnable, Serializable {

    // With usageHelp set, picocli prints the usage text when --help is given instead of invoking
    // run.
    @Option(names = {"--help"}, usageHelp = true, description = "Display this help and exit")
    private boolean help;

    // setDbName can replace this after parsing, and subclasses read it through getDbName in toURL,
    // so later URLs use the new name.
    @Option(names = {"-d", "--databasename", "--database"}, description = "Database name.", showDefaultValue = Help.Visibility.ALWAYS)
    private String dbName = "master";

    @Option(names = {"--results-only"}, description = "Turn off printing of operation execution time and result row count.", showDefaultValue = Help.Visibility.ALWAYS, arity = "0..1")
    private boolean resultsOnly = false;

    @Option(names = {"--show-results"}, description = "Should results be sent to stdout?", showDefaultValue = Help.Visibility.ALWAYS, arity = "0..1")
    private boolean showResults = true;

    @Option(names = {"--log-file", "--log"}, description = "log file is created.", showDefaultValue = Help.Visibility.ALWAYS, arity = "0..1")
    private boolean logFile = false;

    @Option(names = {"--delimiter"}, description = "Delimiter to separate columns in query results.", showDefaultValue = Help.Visibility.ALWAYS)
    private String delimiter = ",";

    // Stays null when -f is not given.
    @Option(names = {"-f", "--file"}, description = "Specifies file containing semicolon (;) separated SQL queries/commands.")
    private String fileName = null;

    @Option(names = {"-c", "--command"}, description = "Specify query or command to be run, without entering interactive mode. Query should be enclosed in double quotes.")
    private String inputSQL;

    // Arguments that picocli cannot match are collected here instead of failing the parse. The
    // field can be null or empty when there are none, and run checks for both.
    @CommandLine.Unmatched
    private List<String> unmatchedOptions;

    @Option(names = {"--no-history"}, description = "Do not save commands history.", arity = "0..1")
    private boolean noHistory = false;

    @Option(names = {"-v", "--version"}, description = "Specifies the version information")
    private String version = null;

    @Option(names = {"--driver-version"}, description = "Specifies the version of the driver in use")
    private String driverVersion = null;

    // public getters
    public boolean isHelp() {
        return help;
    }
    public String getDbName() {
        return dbName;
    }
    public boolean isResultsOnly() {
        return resultsOnly;
    }
    public boolean isShowResults() {
        return showResults;
    }
    public boolean isLogFile() {
        return logFile;
    }
    public String getDelimiter() {
        return delimiter;
    }
    public String getFileName() {
        return fileName;
    }
    public String getInputSQL() {
        return inputSQL;
    }
    public List<String> getUnmatchedOptions() {
        return unmatchedOptions;
    }
    public boolean isNoHistory() {
        return noHistory;
    }
    public String getVersion() {
        return version;
    }
    public String getDriverVersion() {
        return driverVersion;
    }

    // Not a picocli option, so it keeps false here; BlueCommandLineParameters declares its own
    // option and overrides isInternalMode.
    private boolean internalMode = false;
    public boolean isInternalMode() {
        return internalMode;
    }

    // Not an option here either; both subclasses declare their own --table-view field and override
    // isTableView, which run calls.
    private boolean tableView;
    public boolean isTableView() {
        return tableView;
    }

    // Runs before any handler or client exists. A thrown exception aborts startup, and the V1
    // version fills in a missing password here.
    protected abstract void parametersValidation() throws RuntimeException;

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    // With maskCredentials set, the secret part of the URL is written as "****" so the result can
    // be shown to the user.
    public abstract String toURL(boolean maskCredentials);

    @Override
    public void run() {
        try {
            // For example, an unknown --foo is reported as unrecognized argument: '--foo', and the
            // process exits with 1 before validation.
            if (unmatchedOptions != null && !unmatchedOptions.isEmpty()) {
                System.err.println(
                        "solranor: unrecognized argument: '" + String.join(", ", unmatchedOptions) +
                                "'" + "\nTry 'solranor sql --help' for more information.");
                System.exit(1);
            }
            // Validation comes first, so a bad token or a password prompt is handled before the
            // handler and client are created.
            parametersValidation();
            DbHandler dbHandler = Factory.getDbHandler(isTableView(), isShowResults(), getDelimiter());
            JLineClient jLineClient = new JLineClient(this, dbHandler);

            // The event loop's return value goes straight to System.exit.
            int exitCode = jLineClient.handleNextCommandEventLoop();
            System.exit(exitCode);
        } catch (Exception e) {
            // Any exception, including a failed validation, prints its stack trace and ends the
            // process with 1.
            e.printStackTrace();
            System.exit(1);
        }
    }
}
