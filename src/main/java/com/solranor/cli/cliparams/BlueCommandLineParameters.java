/*
 * Holds the picocli options for a Blue server connection, where the host and access token are
 * required and the rest have defaults. The validation step rejects an empty token. toURL joins the
 * host, port, inherited database name, token and pool into a JDBC URL, and adds a query timeout
 * only when one is set.
 */
package com.solranor.cli.cliparams;

import com.solranor.cli.utils.PartialMatchProcessor;

import picocli.CommandLine.Command;
import picocli.CommandLine.Help;
import picocli.CommandLine.Option;

@Command(customSynopsis = {
        "java -jar <path_to_jar> [options]"}, description = "Options:", preprocessor = PartialMatchProcessor.class, exitCodeOnInvalidInput = 1)
public final class BlueCommandLineParameters extends CommandLineParameters {

    @Option(names = {"-h", "--host"}, required = true, description = "Mandatory parameter - FQDN address of the Blue server to connect to")
    private String dbHost = "";

    @Option(names = {"-p", "--port"}, description = "Server port.", showDefaultValue = Help.Visibility.ALWAYS)
    private int port = 443;

    // With arity 0..1, a bare --internal sets true, and an explicit value such as --internal false
    // is also accepted; the other boolean options here behave the same way.
    @Option(names = {"--internal"}, description = "Should show query context id.", showDefaultValue = Help.Visibility.ALWAYS, arity = "0..1")
    private boolean internalMode = false;

    // Zero, the default, keeps queryTimeout out of the URL built by toURL.
    @Option(names = {"--query-timeout"}, description = "Query timeout in seconds.")
    private long queryTimeoutInSec = 0;

    @Option(names = {"--pool"}, description = "Resource pool", showDefaultValue = Help.Visibility.ALWAYS)
    private String pool = "Default";

    @Option(names = {"--access-token"}, required = true, description = "Access token.")
    private String accessToken = "";

    // The default is true here, so the table view turns off only with an explicit --table-view
    // false.
    @Option(names = {"--table-view"}, description = "Display results in a table view format with column headers.", showDefaultValue = Help.Visibility.ALWAYS, arity = "0..1")
    private boolean tableView = true;

    // public getters
    public String getDbHost() {
        return dbHost;
    }
    public int getPort() {
        return port;
    }
    // Overrides the base-class getter, so code holding a CommandLineParameters reads this option
    // and not the base field, which stays false.
    public boolean isInternalMode() {
        return internalMode;
    }
    public long getQueryTimeoutInSec() {
        return queryTimeoutInSec;
    }
    public String getPool() {
        return pool;
    }
    public String getAccessToken() {
        return accessToken;
    }
    // Overrides the base getter; run calls it when it asks Factory for the DbHandler.
    public boolean isTableView() {
        return tableView;
    }

    @Override
    protected void parametersValidation() throws RuntimeException {
        // required only makes picocli demand the option. An empty value such as --access-token ""
        // still parses, so it is rejected here, and run turns the exception into exit code 1.
        if (getAccessToken().isEmpty()) {
            throw new RuntimeException("Access token is empty");
        }
    }

    @Override
    public String toURL(boolean maskCredentials) {
        StringBuilder builder = new StringBuilder();
        builder.append("jdbc:Solranor" + "://" + getDbHost() + ":" + getPort() + "/" + getDbName() +
                ";accesstoken=" + (maskCredentials ? "****" : getAccessToken()) + ";pool=" + getPool() + ";source=CLI");
        // A value of 30 appends ;queryTimeout=30; zero or a negative value appends nothing.
        if (getQueryTimeoutInSec() > 0) {
            builder.append(";queryTimeout=").append(getQueryTimeoutInSec());
        }
        return builder.toString();
    }
}
