/*
 * Immutable holder of the connection settings for one SQL database: dialect, host, database name,
 * user, password and an option string. DbType names the dialects, and its display name is what
 * TableManager passes when opening a connection. isConfigured requires a dialect plus a non-blank
 * host and database name; username, password and options may be empty.
 */
package de.zendalio;

import org.apache.commons.lang3.StringUtils;

/**
 * Name, host and credentials of a SQL database.
 */
public class SqlDatabase implements Entity {

    public enum DbType {
        MSSQL("Microsoft SQL Server"),
        MYSQL("MySQL"),
        POSTGRESQL("PostgreSQL"),
        DERBY("Derby");

        private final String displayName;

        DbType(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return this.displayName;
        }
    }

    /**
     * The no-argument constructor leaves every field null, so isConfigured returns false.
     */
    private SqlDatabase() {
        this(null, null, null, null, null, null);
    }

    public SqlDatabase(DbType dbType, String host, String dbName, String username, String password, String optionString) {
        this.dbType = dbType;
        this.host = host;
        this.dbName = dbName;
        this.username = username;
        this.password = password;
        this.optionString = optionString;
    }

    private final DbType dbType;
    private final String host;
    private final String dbName;
    private final String username;
    private final String password;
    private final String optionString;

    public DbType getDbType() {
        return dbType;
    }

    public String getHost() {
        return host;
    }

    public String getDbName() {
        return dbName;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getOptionString() {
        return optionString;
    }

    public boolean isConfigured() {
        return dbType != null && StringUtils.isNotBlank(host) && StringUtils.isNotBlank(dbName);
    }

}
