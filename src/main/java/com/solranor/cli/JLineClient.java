/*
 * Runs SQL through a DbHandler in one of three modes: one inline statement, statements pre-split
 * from a file, or an interactive JLine prompt. The constructor connects with retries, runs the
 * license query, builds the terminal and, in file mode, loads the statements;
 * handleNextCommandEventLoop then takes one statement per turn from the active source and passes
 * it to executeQuery. Each piece is routed by processSingleQuery to a database switch, @@SetResult
 * capture, @@SplitQuery parallel execution or plain execution. The shared splitQueryMap carries
 * @@SetResult values to a later @@SplitQuery, and Ctrl+C cancels the main statement plus any
 * running parallel handlers.
 */
package com.solranor.cli;

import com.solranor.cli.cliparams.CommandLineParameters;
import com.solranor.cli.dbhandlers.DbHandler;
import com.solranor.cli.dbhandlers.V1DbHandler;
import com.solranor.cli.utils.LogManager;
import com.solranor.cli.utils.QueriesSplitter;
import com.solranor.cli.utils.QueryWithRange;
import com.solranor.cli.utils.SplitQueryByUtil;
import com.solranor.cli.utils.WordCompleter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.jline.keymap.KeyMap;
import org.jline.reader.Binding;
import org.jline.reader.EndOfFileException;
import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.reader.Reference;
import org.jline.reader.UserInterruptException;
import org.jline.reader.impl.DefaultParser;
import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JLineClient {

    private final static Logger log = LoggerFactory.getLogger(JLineClient.class);

    /**
     * Created only when log-file output is requested, otherwise it stays null.
     */
    LogManager logManager;
    CommandLineParameters cliParams;

    DbHandler dbHandler;

    /**
     * Set only in file mode; the event loop takes one statement per turn and closes the session
     * when none are left.
     */
    Iterator<String> sqlCommandsFromFile;

    Terminal terminal;
    LineReader reader;

    /**
     * Shown before each interactive line and rebuilt from the database name after \c, use
     * database, or a failed statement.
     */
    String prompt;

    /**
     * True from construction in inline mode, and set later by an exit statement or by a failed
     * statement in file mode; once true, the loop closes after the current statement and
     * processSingleQuery rethrows failures instead of printing them.
     */
    boolean shouldCloseConnection;
    /**
     * Cleared when the constructor's license query finishes, success or not; processSingleQuery
     * counts a result as completed only after that.
     */
    boolean firstTime = true;

    Map<String , String> splitQueryMap  = null;
    /**
     * Synchronized because worker threads add and remove their handlers while the signal handler
     * copies the list to cancel them.
     */
    private final List<DbHandler> activeParallelHandlers = Collections.synchronizedList(new ArrayList<>());

    public JLineClient(CommandLineParameters commandLineParameters, DbHandler dbHandler) throws Exception {
        // Set before TerminalBuilder runs in initJLineParameters so the JLine setting applies when
        // the terminal is built.
        System.setProperty("org.jline.terminal.dumb", "true");
        this.dbHandler = dbHandler;
        this.cliParams = commandLineParameters;

        // Inline SQL means one statement and then exit, so the flag starts true and the event loop
        // takes the inline branch on its first pass.
        shouldCloseConnection = this.cliParams.getInputSQL() != null;
        if (cliParams.isLogFile()) {
            logManager = new LogManager();
        }

        this.prompt = cliParams.getDbName() + "=> ";
        // Runs before any terminal setup, so a connection that fails after all retries ends
        // construction with the SQLException.
        connectToDriver();

        //In interactive mode the license information is shown to the user
        boolean isInteractiveModeForLicenseExpiration = false;
        // Interactive means not results-only and neither inline SQL nor a file; only then are the
        // banner lines printed and the license query told it is interactive.
        if(!cliParams.isResultsOnly() && cliParams.getInputSQL() == null && cliParams.getFileName() == null) {
            System.out.println("Interactive client mode");
            System.out.println("To quit, use ^D or \\q.\n");
            isInteractiveModeForLicenseExpiration = true;
        }

        // The hook closes the connection on any JVM exit, including System.exit in close(); a
        // SQLException is wrapped unchecked because the Runnable cannot throw it.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                dbHandler.closeConnection();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }));

        this.handleLicenseExpiration(dbHandler, isInteractiveModeForLicenseExpiration);
        
        initJLineParameters();
        
        // The whole file is split into statements up front, before the event loop starts.
        if(this.cliParams.getFileName() != null) {
            this.sqlCommandsFromFile = QueriesSplitter.parseQueriesFromFile(cliParams.getFileName());
        }
    }

    /**
     * Calls the handler directly rather than processSingleQuery, passing the interactive flag as
     * the last argument; any failure is only logged so start-up goes on, and firstTime is cleared
     * in both paths.
     */
    private void handleLicenseExpiration(DbHandler dbHandler, boolean isInteractiveModeForLicenseExpiration) {
        try {
            dbHandler.executeQuery("select get_license_info();",
                    true,
                    false,
                    null,
                    null,
                         isInteractiveModeForLicenseExpiration);
            this.firstTime = false;

        } catch (Exception e) {
            this.firstTime = false;
            log.error("Error while running: select get_license_info(); to get expiration date ", e.getMessage());
        }
    }

    /**
     * Tries up to three times with no pause, returning on the first success: numOfTimes runs 0, 1,
     * 2, so after the third failure it is 3 and the thrown message carries the last driver error
     * and the toURL(true) form of the URL.
     */
    private void connectToDriver() throws SQLException {
        int numOfTimes = 0;
        String error = "";
        while (numOfTimes <= 2) {
            try {
                this.dbHandler.connectToDriver(cliParams.toURL(false));
                return;
            } catch (SQLException e) {
                log.warn("Connection attempt {} failed: {}", numOfTimes, e.getMessage());
                error = e.getMessage();
                numOfTimes++;
            }
        }
        throw new SQLException("Failed to connect to the driver after " + numOfTimes + " attempts\n" + "Connection URL: " + cliParams.toURL(true) + "\nError: " + error);
    }

 
    private void initJLineParameters() throws Exception {
        File historyPath = getHistoryPath();

        DefaultParser parser = new DefaultParser();
        // With no escape characters, backslashes in SQL and in \c or \q reach this client
        // unchanged.
        parser.setEscapeChars(null);

        // Without "signalHandler" these signals have the default behavior of the jvm which is aborting the process.
        // instead, in the code below they will be called
        terminal = TerminalBuilder.builder()
                .nativeSignals(true)
                .signalHandler(Terminal.SignalHandler.SIG_IGN)
                .encoding(StandardCharsets.UTF_8)
                .build();

        // Both Ctrl+C and Ctrl+\ route to cancel(), replacing the SIG_IGN default set on the
        // builder for these two signals.
        handleCancelStatementSignal(Terminal.Signal.INT);
        handleCancelStatementSignal(Terminal.Signal.QUIT);

        reader = LineReaderBuilder.builder()
                .terminal(terminal)
                .completer(new WordCompleter())
                .variable(LineReader.HISTORY_FILE, historyPath)
                .variable(LineReader.LIST_MAX, 50)   // max tab completion candidates
                .parser(parser)
                .build();

        // set up ctrl+R to trigger incremental search
        KeyMap<Binding> keyMaps = reader.getKeyMaps().get("main");
        keyMaps.bind(new Reference(LineReader.HISTORY_INCREMENTAL_SEARCH_BACKWARD), KeyMap.ctrl('R'));
    }

    /**
     * Returns null when history is turned off; otherwise a file in the working directory, failing
     * at start-up only when it already exists and cannot be read or written. A missing file is not
     * created here.
     */
    private File getHistoryPath() {
        File historyPath = null;

        // Create or use history file in the current directory
        if (!cliParams.isNoHistory()) {
            historyPath = new File(".java_cli_history.txt");

            // Check if the file exists and is not accessible
            if (historyPath.exists() && (!historyPath.canRead() || !historyPath.canWrite() || !Files.isWritable(historyPath.toPath()))) {
                throw new RuntimeException("Failed to create or load the history file at the specified path: "
                        + historyPath.toPath() + ". Please ensure that you have the necessary permissions to create files in "
                        + "this directory, or consider using the --no-history flag to disable history functionality.");
            }
        }
        return historyPath;
    }

    /**
     * Never returns: System.exit(0) follows the close, so every caller's later lines are skipped.
     */
    private void close() throws SQLException {
        this.dbHandler.closeConnection();
        System.exit(0);
    }

    /**
     * A failure to cancel the main statement is logged and does not stop the parallel cancels that
     * follow.
     */
    private void cancel() {
        try {
            dbHandler.cancelActiveStatement(true);
        } catch (Exception e) {
            log.error("Error cancelling main statement", e);
        }

        cancelParallelHandlers();
    }

    private void cancelParallelHandlers() {
        // A snapshot, so worker threads removing themselves in their finally blocks do not disturb
        // this loop.
        List<DbHandler> handlersToCancel = new ArrayList<>(activeParallelHandlers);
        if (handlersToCancel.isEmpty()) {
            return;
        }

        log.info("Cancelling {} active parallel queries...", handlersToCancel.size());

        // One thread per handler lets all cancels run at once; the empty check above keeps the
        // pool size at least 1, which newFixedThreadPool requires.
        ExecutorService executor = Executors.newFixedThreadPool(handlersToCancel.size());
        try {
            List<Future<Void>> futures = new ArrayList<>();
            for (DbHandler handler : handlersToCancel) {
                futures.add(executor.submit(() -> {
                    try {
                        handler.cancelActiveStatement(false);
                    } catch (Exception e) {
                        log.error("Error cancelling parallel query", e);
                    }
                    return null;
                }));
            }

            // Waits with no timeout for every cancel; a failed future is logged and the rest are
            // still awaited.
            for (Future<Void> future : futures) {
                try {
                    future.get();
                } catch (Exception e) {
                    log.error("Timeout or error waiting for query cancellation", e);
                }
            }
        } finally {
            executor.shutdown();
            try {
                // After shutdown, waits up to 10 seconds for the tasks, then forces them to stop.
                if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                    log.warn("Executor did not terminate in the allotted time. Forcing shutdown...");
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                log.error("Interrupted while awaiting executor termination", e);
                executor.shutdownNow();
                // Restores the interrupt flag that the caught InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void handleCancelStatementSignal(Terminal.Signal signal) {
        // Runs cancel() on the terminal's signal thread while a statement may be executing on the
        // main thread.
        this.terminal.handle(signal, s -> {
            log.debug("ctrl+c pressed by user, catched by terminal signal " + signal.toString() + " , canceling the statement");
            cancel();
        });
    }

    /**
     * Returns one statement text, or null when there is nothing to run (a bare ';' or after
     * Ctrl+C); continuation lines are read with no prompt until isComplete sees a final ';'
     * outside quotes.
     */
    private String nextSQLStatementFromCommandLine() throws SQLException {
        try {
            StringBuilder fullSQL = new StringBuilder();

            // delay a bit before showing prompt
            Thread.sleep(750);

            String line = reader.readLine(this.prompt).trim();
            String lineSeparator = System.lineSeparator();

            // when copy paste multiple lines with comments we need to remove the comments otherwise the end user get error will be invalid SQLQuery syntax
            if (line.contains(lineSeparator) && line.contains("--")) {
                log.info("This is copy-paste queries that contains comments -- ");
                StringBuilder oneLineFullSQL = new StringBuilder();
                String[] lines = line.split(lineSeparator);
                for (String currLine : lines) {
                    if (currLine.contains("--")) {
                        currLine = removeComment(currLine);
                    }
                    oneLineFullSQL.append(currLine.trim());
                    oneLineFullSQL.append(" ");
                }
                return oneLineFullSQL.toString();
            } else if (line.equals("\\q") || line.equals("\\quit")) {
                // close() ends the process, so the return is never reached.
                this.close();
                return null;
            } else if ((line.startsWith("\\c ") || line.startsWith("\\connect ")) && !line.endsWith(";")) {
                // Adding ';' lets isComplete accept a \c command on its first line.
                line = line + ";";
            }

            if (line.equals(";")) {
                return null;
            }

            // multi line queries support
            if (line.contains("--")) {
                // Everything from the first "--" to the end of the line is dropped.
                line = removeComment(line);
            }
            fullSQL.append(line);
            fullSQL.append(" ");
            // Example: "select 'a" then "b';" gives "select 'a " (one quote, incomplete), a second
            // space, then "select 'a  b';", whose two quotes and final ';' end the loop.
            if (!isComplete(fullSQL.toString())) {
                fullSQL.append(" ");
                // keep reading lines until the statement is complete
                while (!isComplete(fullSQL.toString())) {
                    line = reader.readLine().trim();
                    if (line.contains("--")) {
                        line = removeComment(line);
                    }
                    fullSQL.append(line);
                    if (!isComplete(fullSQL.toString())) {
                        fullSQL.append(" ");
                    }
                }
            }
            return fullSQL.toString();

        } catch (UserInterruptException e) {
            log.debug("ctrl+c pressed by user, canceling the statement");
            // cancel the query if user hits ctrl+c
            this.cancel();
        } catch (EndOfFileException e) {
            log.debug("ctrl+d pressed by user, closing the session");
            // Ctrl+D and every other error end the whole process through close().
            this.close();
        } catch (Exception e) {
            log.error("an error occurred", e);
            this.close();
        }

        return null;
    }

    /**
     * Complete means ending in ';' with an even number of single quotes once $$...$$ blocks are
     * removed: "select 'it''s';" has four quotes and is complete, "select 'a;" has one and is not.
     */
    private boolean isComplete(String sql){
        sql = sql.trim();
        if (!sql.endsWith(";")) {
            return false;
        }

        // since sql can contain $$ query $$ before validating the ;' count we strip any text inside $$
        String sanitizedSql = sql.replaceAll("\\$\\$.*?\\$\\$", "");

        return StringUtils.countMatches(sanitizedSql, "'")%2 == 0;
    }

    /**
     * Callers check for "--" first; without it indexOf gives -1 and substring would throw.
     */
    private String removeComment(String line) {
        int comment = line.indexOf("--");
        return line.substring(0, comment);
    }

    private void executeQuery(String sqlLine) throws SQLException {
        // special quit handling for when sql statements where inputted
        if(sqlLine.toLowerCase().startsWith("exit")) {
            if(!cliParams.isResultsOnly() && cliParams.getInputSQL() == null && cliParams.getFileName() == null) {
                System.out.println("JDBC client tool has finished.");
            }
            shouldCloseConnection = true;
        } else {
            //Split queries by ';' that are not inside a string
            List<String> queries = QueriesSplitter.split(sqlLine);
            for (String query: queries) {
                // Blank pieces, such as the empty text after a final ';', are skipped.
                if (StringUtils.isNotBlank(query)) {
                    processSingleQuery(query);
                }
            }
        }
    }

    /**
     * Plain statements discard the return value of the two-argument form.
     */
    private void processSingleQuery(String sqlLine) throws SQLException {
        processSingleQuery(sqlLine, false);
    }

    private Map<String, String> processSingleQuery(String sqlLine, boolean isForSplitQueryResultSet) throws SQLException {

        // Whitespace is collapsed only for matching commands; the original sqlLine is what gets
        // executed.
        String sqlLineWithoutExtraSpaces = sqlLine.trim().replaceAll("\\s+", " ");
        //handle case of: \c database_name OR \connect database_name
        if(sqlLineWithoutExtraSpaces.startsWith("\\c") || sqlLineWithoutExtraSpaces.startsWith("\\connect")) {
            this.changeDatabase(sqlLineWithoutExtraSpaces);
            return null;
        } else if (isSetResultQuery(sqlLine)) {
            //handle case of @@setresult varName <query>
            splitQueryMap = this.handleResultSetQuery(splitQueryMap);
            return splitQueryMap;
        }

        Map<String, String> splitQueryByInputs = new HashMap<>();
        // isSplitQueryBy fills splitQueryByInputs while it matches, and validation later reads
        // that map together with splitQueryMap.
        if (SplitQueryByUtil.isSplitQueryBy(sqlLine, splitQueryByInputs)) {
            if (splitQueryMap == null || splitQueryMap.isEmpty()) {
                System.out.println("Error: Please define the min/max values with a @@SetResult query before running @@SplitQuery.");
                return null;
            } else {
                boolean validationSuccessful = SplitQueryByUtil.validateAndPrepareSplitQueryInputs(splitQueryMap, splitQueryByInputs);
                if (!validationSuccessful) {
                    return null;
                }

                List<QueryWithRange> queriesWithRanges = SplitQueryByUtil.getQueryRanges(splitQueryByInputs);
                runQueriesInParallel(queriesWithRanges);
                return null;
            }
        }

        //Execute the query
        QueryExecutionResult executionResult = null;

        try {
            // isForSplitQueryResultSet is passed through so the handler can collect values for
            // getValuesForSplitQuery.
            executionResult = this.dbHandler.executeQuery(sqlLine, false, isForSplitQueryResultSet, null, null, false);
            if (executionResult.getError() != null  && !executionResult.isSucceeded()) {
                // in automation file we always want to stop on error.
                if (cliParams.getFileName() != null) {
                    shouldCloseConnection = true;
                }

                // This SQLException is caught by the catch below: rethrown in file and inline modes,
                // so it leaves the event loop, and in the shell printed, or an expired session ends it.
                throw new SQLException(executionResult.getError());
            }

            // Succeeded and not cancelled, past start-up, and not a @@SetResult inner query.
            boolean completed = (!dbHandler.isStatementCancelled()) && (!this.firstTime) && (!isForSplitQueryResultSet) && executionResult.isSucceeded();

            // The stored database and the prompt follow "use database" only after the server
            // accepted it, in every output mode.
            if(completed && sqlLineWithoutExtraSpaces.toLowerCase().startsWith("use database")) {
                this.useDatabase(sqlLineWithoutExtraSpaces);
            }

            if((!cliParams.isResultsOnly()) && completed) {
                if(executionResult.isHasResult()) {
                    // Rows use the default locale's grouping, e.g. 1234567 prints as "1,234,567
                    // rows" in a US locale; "row" is used only when the formatted count is exactly
                    // "1". Time 1500 ms prints as "time: 1.5s".
                    String rowNum = NumberFormat.getInstance().format(executionResult.getRows());
                    System.out.println(rowNum.equals("1") ? rowNum + " row" : rowNum + " rows");
                } else {
                    System.out.println("executed");
                }
                System.out.println("time: " + executionResult.getTotalTimeMs() / 1000.0 + "s");
            }

            // In internal mode the query ID is printed after every statement that did not throw,
            // even in results-only mode.
            if (cliParams.isInternalMode()) {
                this.printContextId(executionResult.getQueryContextId());
            }

            if (isForSplitQueryResultSet && executionResult.isSucceeded()) {
                return executionResult.getValuesForSplitQuery();
            }

            return null;

        } catch (Exception e) {
            log.error("An error occurred", e);
            // In inline or file mode, or after exit, the error is rethrown so it leaves
            // handleNextCommandEventLoop; otherwise it is printed and the shell carries on.
            if(shouldCloseConnection) {
                throw new SQLException(e.getMessage());
            }
            if (cliParams.isInternalMode() && executionResult != null) {
                this.printContextId(executionResult.getQueryContextId());
            }
            System.err.println(e.getMessage());

            // The prompt is rebuilt from the stored database name, which still holds the last
            // successful switch.
            this.prompt = cliParams.getDbName() + "=> ";

            // If the session has expired, we exit silently.
            if(e.getMessage() != null && e.getMessage().contains("Session has expired or does not exist")) {
                System.exit(0);
            }

            return null;
        }
    }

    /**
     * Relies on a ';' in the text, since indexOf returning -1 would make substring throw. Example:
     * "use database sales;" splits into "use", "database", "sales;" and gives "sales".
     */
    private void useDatabase(String sqlLineWithoutExtraSpaces) {
        //Remove everything from the semicolon till the end of the query (if necessary)
        sqlLineWithoutExtraSpaces = sqlLineWithoutExtraSpaces.substring(0, sqlLineWithoutExtraSpaces.indexOf(";"));
        sqlLineWithoutExtraSpaces = sqlLineWithoutExtraSpaces.trim() + ";";
        String[] splits = sqlLineWithoutExtraSpaces.split(" ");

        //"use", "database" and the db name
        boolean isSplit = this.verifyDatabaseLen(splits, 3);
        if (!isSplit) return;

        String database = this.substringDatabaseName(splits[2]);
        // The stored name feeds the prompt reset after errors and every later getDbName call.
        this.cliParams.setDbName(database);
        this.prompt = database + "=> ";
    }

    private void printContextId(String contextId) {
        System.out.println(MessageFormat.format("Query ID: [{0}]", contextId));
    }

    /**
     * Example: "\c sales;" splits into "\c" and "sales;" and gives "sales", while "\c;" leaves one
     * part and is rejected.
     */
    private void changeDatabase(String sqlLineWithoutExtraSpaces) {
        //Remove everything from the semicolon till the end of the query (if necessary)
        sqlLineWithoutExtraSpaces = sqlLineWithoutExtraSpaces.substring(0, sqlLineWithoutExtraSpaces.indexOf(";"));
        sqlLineWithoutExtraSpaces = sqlLineWithoutExtraSpaces.trim() + ";";
        String[] splits = sqlLineWithoutExtraSpaces.split(" ");

        //One for "\c" and one for the db name
        boolean isSplit = this.verifyDatabaseLen(splits, 2);
        if (!isSplit) return;

        String newDb = this.substringDatabaseName(splits[1]);
        // Changes go to a clone, so this.cliParams is replaced only after the handler accepts the
        // new URL and stays as it was when the switch fails.
        CommandLineParameters newConnParams = SerializationUtils.clone(this.cliParams);
        String oldUrl = newConnParams.toURL(false);
        String oldDbName = newConnParams.getDbName();
        try{
            //Set the new url and connect to it
            newConnParams.setDbName(newDb);
            String newUrl = newConnParams.toURL(false);
            this.dbHandler.changeDatabase(newUrl);
            this.prompt = newDb + "=> ";
            this.cliParams = newConnParams;

        } catch (SQLException e) {
            //If the database is not found / can't change connection then revert the old one
            String errorMsg = MessageFormat.format("Cannot connect to database [{0}] as it does not exist.", newDb);
            System.err.println(errorMsg);
            log.error(errorMsg, e);

            try {
                // On failure the handler is pointed back at the URL built before the change; if
                // that also fails, both errors are only reported and the shell keeps running.
                this.dbHandler.connectToPreviousDatabase(oldUrl);
            } catch (SQLException e2) {
                errorMsg = MessageFormat.format("Cannot connect to database [{0}] as it does not exist.", oldDbName);
                System.err.println(errorMsg);
                log.error(errorMsg, e2);
            }
        }
    }

    /**
     * Needs an exact count, so extra words are rejected with the same message: "\c my db;" has
     * three parts and fails.
     */
    private boolean verifyDatabaseLen(String[] splits, int expectedLen) {
        if(splits.length != expectedLen) {
            String errorMsg = "Please specify the database name to connect to";
            System.err.println(errorMsg);
            log.error(errorMsg);
            return false;
        }
        return true;
    }

    /**
     * Cuts at the first ';', so "sales;" gives "sales" and a name without ';' is returned as is.
     */
    private String substringDatabaseName(String newDb) {
        if (newDb.endsWith(";")) {
            newDb = newDb.substring(0, newDb.indexOf(";"));
        }
        return newDb;
    }

    private boolean isSetResultQuery(String sqlLine) {
        // Case-insensitive: "@@SetResult b select min(id) from t;" gives "b" as group 1 and
        // "select min(id) from t;" as group 4, since the greedy query group also takes the
        // optional final ';'.
        Pattern regexSetResult = Pattern.compile("^\\s*@@\\s*setresult\\s+([a-z_](\\w+)?)(\\s+)?([a-z][\\s\\S]*);?$",
                Pattern.CASE_INSENSITIVE);
        Matcher match = regexSetResult.matcher(sqlLine);

        // Group 1 - Variable Name; Group 4 - SQL Query
        if(match.matches()) {
            String variable = match.group(1);
            String sqlQuery = match.group(4);
            // splitQueryMap is replaced only on a match, so a non-matching line leaves earlier
            // values in place.
            this.splitQueryMap = new HashMap<>();
            this.splitQueryMap.put("varName", variable);
            this.splitQueryMap.put("sql", sqlQuery);
            return true;
        } else {
            return false;
        }
    }

    private Map<String, String> handleResultSetQuery(Map<String, String> originalSplitQueryMap) throws SQLException {
        Map<String, String> cols;

        String sqlQuery = originalSplitQueryMap.get("sql");
        String variable = originalSplitQueryMap.get("varName");

        cols = this.processSingleQuery(sqlQuery, true);
        if (cols == null) {
            return null;
        }

        return cols.entrySet().stream()
                .collect(Collectors.toMap(
                        entry -> variable + "[0]." + entry.getKey(),
                        Map.Entry::getValue
                ));
    }

    private void runQueriesInParallel(List<QueryWithRange> queriesWithRanges) {
        // One thread per range, so every range runs at once; newFixedThreadPool rejects a size of
        // zero, so at least one range is needed.
        ExecutorService executor = Executors.newFixedThreadPool(queriesWithRanges.size());
        List<Future<QueryExecutionResult>> futures = new ArrayList<>();
        activeParallelHandlers.clear(); // Clear stale handlers from previous executions

        long startTimeMillis = System.currentTimeMillis();
        for (QueryWithRange qwr : queriesWithRanges) {
            String rangeQuery = qwr.getQuery();
            String fromRange = qwr.getFrom();
            String toRange = qwr.getTo();

            futures.add(executor.submit(() -> {
                // Create a new connection for each query in parallel execution
                DbHandler threadDbHandler = new V1DbHandler(dbHandler.isTableView(), dbHandler.isShowResults(), " | ");
                try {
                    threadDbHandler.connectToDriver(cliParams.toURL(false));
                    // Registered only after connecting, so a cancel during connection does not
                    // reach it; the finally block always removes and closes it.
                    activeParallelHandlers.add(threadDbHandler);
                    return threadDbHandler.executeQuery(rangeQuery, false, false, fromRange, toRange, false);
                } finally {
                    activeParallelHandlers.remove(threadDbHandler);
                    // Close the connection after query execution
                    threadDbHandler.closeConnection();
                }
            }));
        }

        // Results print in submission order, each get blocking until that range ends; an exception
        // prints its stack trace and the loop goes on to the next.
        for(Future<QueryExecutionResult> future: futures){
            try{
                QueryExecutionResult result = future.get();

                if (result.getError() != null  && !result.isSucceeded()) {
                    System.out.println("--->Query: " + result.getSql() + "\n--->Error:" + result.getError() + "\n");
                }

                if(result.isSucceeded()){
                    System.out.println("--->Query, with range: " +  result.getFromRange() + " <-- -->  "
                            + result.getToRange() + " Executed!\nTime: " + result.getTotalTimeMs() / 1000.0 + "s\n");
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        // Wall time from the first submit until the last result is read, not the sum of the
        // per-range times.
        long totalTimeMs = System.currentTimeMillis()-startTimeMillis;
        System.out.println("Total time: " + totalTimeMs / 1000.0 + "s");
        executor.shutdown();
    }

    /**
     * The returned exit code is 0, but inline and file modes end in close(), which exits the
     * process, and a rethrown SQLException leaves the loop without returning.
     */
    public int handleNextCommandEventLoop() throws SQLException {
        int exitCode = 0;
        boolean keepEventLoop = true;
        while(keepEventLoop) {
            String sqlLine;
            if (shouldCloseConnection) {
                sqlLine = cliParams.getInputSQL();
                // Inline SQL gets a ';' if missing, then runs once; shouldCloseConnection is
                // already true, so close() follows it.
                if (!sqlLine.endsWith(";")) {
                    sqlLine = sqlLine + ";";
                }
                keepEventLoop = false;
            } else if(this.cliParams.getFileName() != null) {
                sqlLine = sqlCommandsFromFile.hasNext() ? sqlCommandsFromFile.next() : null;
                if(sqlLine == null) {
                    // When the file runs out, close() ends the process before the null line could
                    // be used.
                    close();
                }
            } else {
                sqlLine = nextSQLStatementFromCommandLine();
            }

            if (sqlLine != null) {
                // A SQLException rethrown by processSingleQuery propagates from here to the
                // caller.
                this.executeQuery(sqlLine);
                if (shouldCloseConnection) {
                    close();
                }
            }
        }
        return exitCode;
    }
}
