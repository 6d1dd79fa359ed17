/* Stand-in for the PBX host's GetConnection function: opens a real JDBC connection. */
package de.vertico.starface.module.core.runtime.functions.db;

import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;

import java.sql.Connection;
import java.sql.DriverManager;

public class GetConnection implements IBaseExecutable {

    /** Display name of the database type: "PostgreSQL", "MySQL", "Microsoft SQL Server" or "Derby". */
    public String dbType;
    public String host;
    public String dbName;
    public String userName;
    public String password;
    /** Driver options, appended to the JDBC URL (e.g. "ssl=false&connectTimeout=5"). */
    public String optionString;

    public Connection dbConnection;

    @Override
    public void execute(IRuntimeEnvironment env) throws Exception {
        dbConnection = DriverManager.getConnection(jdbcUrl(), userName, password);
    }

    private String jdbcUrl() {
        boolean options = optionString != null && !optionString.isBlank();
        return switch (String.valueOf(dbType)) {
            case "PostgreSQL" -> "jdbc:postgresql://" + host + "/" + dbName + (options ? "?" + optionString : "");
            case "MySQL" -> "jdbc:mysql://" + host + "/" + dbName + (options ? "?" + optionString : "");
            case "Microsoft SQL Server" -> "jdbc:sqlserver://" + host + ";databaseName=" + dbName + (options ? ";" + optionString : "");
            case "Derby" -> "jdbc:derby://" + host + "/" + dbName + (options ? ";" + optionString : "");
            default -> throw new IllegalArgumentException("Unknown database type " + dbType);
        };
    }
}
