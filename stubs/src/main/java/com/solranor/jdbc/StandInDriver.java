/*
 * Stand-in for the maker's JDBC driver and database server, which can't be had here.
 * It takes the program's jdbc:Solranor://host:port/db;key=value;... URLs and hands the SQL to an
 * H2 TCP server at that host and port. Each database of the URL is a schema of one H2 database.
 */
package com.solranor.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.dbcp2.DelegatingConnection;
import org.apache.commons.dbcp2.DelegatingStatement;

public class StandInDriver implements Driver {
    private static final String PREFIX = "jdbc:Solranor://";
    // the default database, always there
    private static final String MASTER = "master";

    static {
        try {
            DriverManager.registerDriver(new StandInDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        // host:port/db, then key=value pairs; user, password and access token are not checked
        String[] parts = url.substring(PREFIX.length()).split(";");
        int slash = parts[0].indexOf('/');
        String hostAndPort = slash < 0 ? parts[0] : parts[0].substring(0, slash);
        String db = slash < 0 ? MASTER : parts[0].substring(slash + 1);
        int queryTimeout = 0;
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].startsWith("queryTimeout=")) {
                queryTimeout = Integer.parseInt(parts[i].substring("queryTimeout=".length()));
            }
        }

        Properties h2Info = new Properties();
        h2Info.setProperty("user", "sa");
        h2Info.setProperty("password", "");
        // unquoted names come back lower case, as from the real server
        Connection h2 = new org.h2.Driver().connect("jdbc:h2:tcp://" + hostAndPort + "/solranor;DATABASE_TO_LOWER=TRUE", h2Info);
        try {
            if (MASTER.equals(db)) {
                try (Statement statement = h2.createStatement()) {
                    statement.execute("CREATE SCHEMA IF NOT EXISTS " + MASTER);
                }
            }
            // fails for a database that does not exist
            h2.setSchema(db);
        } catch (SQLException e) {
            h2.close();
            throw e;
        }
        return new StandInConnection(h2, queryTimeout);
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    private static final class StandInConnection extends DelegatingConnection<Connection> {
        private final int queryTimeout;

        StandInConnection(Connection h2, int queryTimeout) {
            super(h2);
            this.queryTimeout = queryTimeout;
        }

        @Override
        public Statement createStatement() throws SQLException {
            StandInStatement statement = new StandInStatement(this, getDelegate().createStatement());
            if (queryTimeout > 0) {
                statement.setQueryTimeout(queryTimeout);
            }
            return statement;
        }
    }

    private static final class StandInStatement extends DelegatingStatement {
        private static final Pattern USE_DATABASE = Pattern.compile("\\s*use\\s+database\\s+(\\S+?)\\s*;?\\s*", Pattern.CASE_INSENSITIVE);

        // the program reads these by reflection: V1 the statementId, Blue the contextId
        private final String statementId = UUID.randomUUID().toString();
        private final String contextId = statementId;

        StandInStatement(StandInConnection connection, Statement h2Statement) {
            super(connection, h2Statement);
        }

        @Override
        public boolean execute(String sql) throws SQLException {
            // a server command: switches the session to that database
            Matcher use = USE_DATABASE.matcher(sql);
            if (use.matches()) {
                getConnection().setSchema(use.group(1));
                return false;
            }
            return super.execute(sql);
        }
    }
}
