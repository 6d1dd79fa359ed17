/*
 * Spring component that validates arguments and delegates table operations to a new TableManager,
 * built for each call from the module environment and the given SqlDatabase. Drop, truncate and
 * create first require a non-null database and a non-blank table name and throw
 * IllegalArgumentException otherwise. The connection check requires only the database.
 */
package de.zendalio;

import java.sql.SQLException;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Entry point for applications that want to interact with a SQL database.
 */
@Component
public class SqlService {

    private final ModuleEnvironment environment;
    private final ModuleLogger logger;

    @Autowired
    public SqlService(ModuleEnvironment environment) {
        this.environment = environment;
        this.logger = environment.getLogger();
    }

    public void validateArguments(SqlDatabase database, String tableName) {
        if (database == null) {
            throw new IllegalArgumentException("sqlDatabase is null");
        }
        if (StringUtils.isBlank(tableName)) {
            throw new IllegalArgumentException("table name is blank");
        }
    }

    public boolean dropTable(SqlDatabase database, String tableName) throws SQLException {
        validateArguments(database, tableName);

        final TableManager tableManager = newTableManager(database);

        return tableManager.dropTableByName(tableName);
    }

    public boolean truncateTable(SqlDatabase database, String tableName) throws SQLException {
        validateArguments(database, tableName);

        final TableManager tableManager = newTableManager(database);

        return tableManager.truncateTableByName(tableName);
    }

    public boolean isConnectionValid(SqlDatabase database) {
        if (database == null) {
            throw new IllegalArgumentException("sqlDatabase is null");
        }

        final TableManager tableManager = newTableManager(database);

        return tableManager.isConnectionValid();
    }

    public boolean createTable(SqlDatabase database, String tableName, Function<String, TableDefinition<?>> tableDefinitionProvider) throws SQLException {
        validateArguments(database, tableName);

        final TableManager tableManager = newTableManager(database);
        // The provider receives the name with non-word characters removed, so 'my-table 1' becomes
        // 'mytable1'. TableManager sanitizes the definition's name again when it builds the SQL.
        final String sanitizedName = tableManager.sanitizeName(tableName);

        return tableManager.createTable(tableDefinitionProvider.apply(sanitizedName));
    }

    /**
     * No TableManager is cached, so each call opens its own connection through a fresh instance.
     */
    private TableManager newTableManager(SqlDatabase database) {
        return new TableManager(environment, database);
    }

}
