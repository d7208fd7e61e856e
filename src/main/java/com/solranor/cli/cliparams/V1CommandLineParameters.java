/*
 * Holds the picocli options for a V1 connection: a required username, an optional password, and
 * host, port, cluster, chunk size, service and SSL settings with defaults. parametersValidation,
 * which the base run calls before building a handler, fills in a missing password by prompting. It
 * uses java.io.Console when one is attached and otherwise a JLine terminal. toURL then URL-encodes
 * the password as UTF-8 and builds a semicolon-separated JDBC URL, writing "****" in place of the
 * password when masking.
 */
package com.solranor.cli.cliparams;

import com.solranor.cli.utils.PartialMatchProcessor;

import java.io.Console;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;

import picocli.CommandLine.Command;
import picocli.CommandLine.Help;
import picocli.CommandLine.Option;

@Command(customSynopsis = {
        "java -jar <path_to_jar> [options]"}, description = "Options:", preprocessor = PartialMatchProcessor.class, exitCodeOnInvalidInput = 1)
public final class V1CommandLineParameters extends CommandLineParameters {

    @Option(names = {"-h", "--host"}, description = "Server address to connect to.", showDefaultValue = Help.Visibility.ALWAYS)
    private String dbHost = "127.0.0.1";

    // Being required, a missing --username makes picocli reject the input with exit code 1.
    @Option(names = {"--username"}, required = true, description = "Login username. Mandatory, No default")
    private String username;

    // Stays null when omitted until parametersValidation prompts for it; toURL needs it to be
    // non-null.
    @Option(names = {"--password"}, description = "Login password. Optional, No default (Input prompt when omitted)")
    private String password;

    @Option(names = {"-p", "--port"}, description = "Server port", showDefaultValue = Help.Visibility.ALWAYS)
    private int port = 5000;

    @Option(names = {"--clustered"}, description = "Is there a load balancer for a clustered installation?", showDefaultValue = Help.Visibility.ALWAYS, arity = "0..1")
    private boolean clustered = false;

    // The default of 128L * 1024 is 131072 bytes and appears in the URL as chunksize=131072.
    @Option(names = {"--chunksize"}, description = "Network chunk size. Default: 128 * 1024 (128 Kb)")
    private long chunkSize = 128L * 1024; // 128 Kb

    @Option(names = {"-s", "--service"}, description = "Service name.", showDefaultValue = Help.Visibility.ALWAYS)
    private String service = "solranor";

    // Has no initializer, so it defaults to false.
    @Option(names = {"--trim-varchars"}, description = "Turn off printing of varchar padding spaces.", arity = "0..1")
    private boolean trimVarchars;

    // The default is false here, while the Blue options default to true. The getter overrides the
    // base one that run uses.
    @Option(names = {"--table-view"}, description = "Display results in a table view format with column headers.", showDefaultValue = Help.Visibility.ALWAYS, arity = "0..1")
    private boolean tableView = false;

    @Option(names = {"--ssl"}, description = "Specifies SSL for the connection.", showDefaultValue = Help.Visibility.ALWAYS, arity = "0..1")
    private boolean useSsl = false;

    // public getters
    public String getDbHost() {
        return dbHost;
    }
    public String getUsername() {
        return username;
    }
    public String getPassword() {
        return password;
    }
    public int getPort() {
        return port;
    }
    public boolean isClustered() {
        return clustered;
    }
    public long getChunkSize() {
        return chunkSize;
    }
    public String getService() {
        return service;
    }
    public boolean isTrimVarchars() {
        return trimVarchars;
    }
    public boolean isTableView() {
        return tableView;
    }
    public boolean isUseSsl() {
        return useSsl;
    }

    @Override
    protected void parametersValidation() throws RuntimeException {
        // if no password was given, prompt for it
        if (password == null) {
            // System.console() returns null when the process has no interactive console, for
            // example with redirected input or inside some IDEs, so the JLine path is used
            // instead.
            Console console = System.console();
            if (console != null) {
                // readPassword does not echo the typed characters.
                char[] passwordArray = console.readPassword("Password: ");
                password = new String(passwordArray);
            } else {
                // try-with-resources closes the terminal once the single line has been read.
                try (Terminal terminal = TerminalBuilder.terminal()) {
                    LineReader lineReader = LineReaderBuilder.builder()
                            .terminal(terminal)
                            .build();
                    // The mask character is a space, so each typed character is echoed as a space
                    // and not shown.
                    password = lineReader.readLine("Password: ", ' ');
                } catch(IOException e) {
                    // IllegalStateException is unchecked, so it passes through the
                    // RuntimeException signature, and run catches it and exits with 1.
                    throw new IllegalStateException("Error reading password", e);
                }
            }
        }
    }

    @Override
    public String toURL(boolean maskCredentials) {
        StringBuilder builder = new StringBuilder();
        try {
            // Encoding keeps characters that would break the semicolon-separated URL out of it;
            // for example, p;w d becomes p%3Bw+d. It needs a non-null password, so
            // parametersValidation must run first.
            String encodedPassword = URLEncoder.encode(getPassword(), StandardCharsets.UTF_8.toString());

            builder.append("jdbc:Solranor" + "://" + getDbHost() + ":" + getPort() + "/" + getDbName() +
                    ";user=" + getUsername() + ";password=" + (maskCredentials ? "****" : encodedPassword) +
                    ";ssl=" + isUseSsl() + ";cluster=" + isClustered() + ";chunksize=" + getChunkSize() + ";service=" + getService());

            return builder.toString();
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available, so this catch only satisfies the checked exception of the
            // charset-name overload.
            throw new RuntimeException(e);
        }
    }
}
