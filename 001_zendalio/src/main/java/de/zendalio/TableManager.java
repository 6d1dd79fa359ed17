package de.zendalio;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds and runs table-level SQL statements against a {@link SqlDatabase}.
 */
public class TableManager {

    private final ModuleLogger logger;
    private final SqlDatabase database;
    private final SystemFunctions statementRunner;
    private final String moduleId;

    public TableManager(ModuleEnvironment environment, SqlDatabase database) {
        this.logger = environment.getLogger();
        this.database = database;
        this.statementRunner = new SystemFunctions(environment);
        this.moduleId = new ModuleDescriptor(environment).getModuleId();
    }

    /**
     * Creates a new table based on a provided {@link TableDefinition}<br />
     * <b>Exceptions are swallowed and the operation result is returned instead</b>
     *
     * @param tableDefinition the table to create
     * @return true, if the table has been created correctly
     * @throws SQLException if closing the connection fails
     */
    public boolean createTable(TableDefinition<?> tableDefinition) throws SQLException {
        String query = "CREATE TABLE %s (%s)";
        String tableParameters = tableDefinition.getColumns()
                .stream()
                .map(column -> column.getName() + " " + column.getType().forDialect(database.getDbType()).getSqlType())
                .collect(Collectors
                        .joining(","));

        final String tableName = sanitizeName(tableDefinition.getName());

        query = String.format(query, tableName, tableParameters);

        try (Connection connection = openConnection()) {
            return !statementRunner.executeSelect(connection, query).errorOccured;
        }
    }

    /**
     * Creates a new table based on a provided {@link TableDefinition} if it does not exist yet
     * (on MSSQL a plain CREATE TABLE is used)<br />
     * <b>Exceptions are swallowed and the operation result is returned instead</b>
     *
     * @param tableDefinition the table to create
     * @return true, if the table has been created correctly
     * @throws SQLException if closing the connection fails
     */
    public boolean createTableIfNotExists(TableDefinition<?> tableDefinition) throws SQLException {
        String createVerb = database.getDbType() == SqlDatabase.DbType.MSSQL ? "CREATE TABLE" : "CREATE TABLE IF NOT EXISTS";
        String query = createVerb + " %s (%s)";
        String tableParameters = tableDefinition.getColumns()
                .stream()
                .map(column -> column.getName() + " " + column.getType().forDialect(database.getDbType()).getSqlType())
                .collect(Collectors
                        .joining(","));

        final String tableName = sanitizeName(tableDefinition.getName());

        query = String.format(query, tableName, tableParameters);

        try (Connection connection = openConnection()) {
            return !statementRunner.executeSelect(connection, query).errorOccured;
        }
    }

    /**
     * Drops a table specified via {@link TableDefinition}<br />
     * <b>Exceptions are swallowed and the operation result is returned instead</b>
     *
     * @param tableDefinition the definition of the table you want to drop
     * @return true, if the table has been dropped correctly
     * @throws SQLException if closing the connection fails
     */
    public boolean dropTable(TableDefinition<?> tableDefinition) throws SQLException {
        return dropTableByName(tableDefinition.getName());
    }

    /**
     * Drops a table specified by name<br />
     * <b>Exceptions are swallowed and the operation result is returned instead</b>
     *
     * @param tableName the name of the table without prefix
     * @return true, if the table has been dropped correctly
     * @throws SQLException if closing the connection fails
     */
    public boolean dropTableByName(String tableName) throws SQLException {
        final String query = "DROP TABLE %s";
        final String formattedQuery = String.format(query, sanitizeName(tableName));

        try (Connection connection = openConnection()) {
            return !statementRunner.executeSelect(connection, formattedQuery).errorOccured;
        }

    }

    /**
     * Truncates all persisted items of the table specified with {@link TableDefinition}<br />
     * <b>Exceptions are swallowed and the operation result is returned instead</b>
     *
     * @param tableDefinition the definition of the table you want to truncate
     * @return true, if the table has been truncated correctly
     * @throws SQLException if closing the connection fails
     */
    public boolean truncateTable(TableDefinition<?> tableDefinition) throws SQLException {
        return truncateTableByName(tableDefinition.getName());
    }

    /**
     * Truncates all persisted items of the table specified by name<br />
     * <b>Exceptions are swallowed and the operation result is returned instead</b>
     *
     * @param tableName the name of the table you want to truncate
     * @return true, if the table has been truncated correctly
     * @throws SQLException if closing the connection fails
     */
    public boolean truncateTableByName(String tableName) throws SQLException {
        final String query = "TRUNCATE TABLE %s";
        final String formattedQuery = String.format(query, sanitizeName(tableName));

        try (Connection connection = openConnection()) {
            return !statementRunner.executeSelect(connection, formattedQuery).errorOccured;
        }
    }

    /**
     * Inserts a new row of data into the provided table
     *
     * @param tableDefinition the table you want the data to be inserted into
     * @param values          the values you want to insert
     * @throws SQLException if the insert fails or closing the connection fails
     */
    public void insertRow(TableDefinition<?> tableDefinition, ColumnValues<?> values) throws SQLException {
        final String query = "INSERT INTO %s (%s) VALUES (%s)";

        ArrayList<String> columnNames = new ArrayList<>();
        ArrayList<String> rowValues = new ArrayList<>();
        values.asMap().forEach((column, value) -> {
            columnNames.add(column.getName());
            rowValues.add(column.getType().forDialect(database.getDbType()).formatValue(value));
        });

        final String formattedQuery = String.format(query, sanitizeName(tableDefinition.getName()), String.join(",", columnNames), String.join(",", rowValues));
        try (Connection connection = openConnection()) {
            if (statementRunner.executeSelect(connection, formattedQuery).errorOccured) {
                throw new SQLException("Failed to insert row into table " + sanitizeName(tableDefinition.getName()));
            }
        }
    }

    /**
     * Updates every row in the provided table
     *
     * @param tableDefinition the table to update
     * @param values          the values to set
     * @throws SQLException if closing the connection fails
     */
    public void updateRow(TableDefinition<?> tableDefinition, ColumnValues<?> values) throws SQLException {
        final String query = "UPDATE %s SET %s";
        String rowValueUpdates = values.asMap()
                .entrySet()
                .stream()
                .map(entry -> {
                    String columnName = entry.getKey().getName();
                    ColumnType columnType = entry.getKey().getType();
                    String value = entry.getValue();
                    return columnName + "=" + columnType.forDialect(database.getDbType()).formatValue(value);
                })
                .collect(Collectors.joining(","));

        final String formattedQuery = String.format(query, sanitizeName(tableDefinition.getName()), rowValueUpdates);
        try (Connection connection = openConnection()) {
            statementRunner.executeUpdate(connection, formattedQuery);
        }
    }

    public void updateWhereColumn(TableDefinition<?> tableDefinition, ColumnValues<?> values, Column whereColumn, String columnValue) throws SQLException {
        String whereClause = whereColumn.getName() + "=" + whereColumn.getType().forDialect(database.getDbType()).formatValue(columnValue);

        updateWhere(tableDefinition, values, whereClause);
    }

    public void updateWhere(TableDefinition<?> tableDefinition, ColumnValues<?> values, String whereClause) throws SQLException {
        final String query = "UPDATE %s SET %s WHERE %s";
        String updates = values.asMap()
                .entrySet()
                .stream()
                .map(entry -> {
                    String columnName = entry.getKey().getName();
                    ColumnType columnType = entry.getKey().getType();
                    String value = entry.getValue();
                    return columnName + "=" + columnType.forDialect(database.getDbType()).formatValue(value);
                })
                .collect(Collectors.joining(","));

        final String formattedQuery = String.format(query, sanitizeName(tableDefinition.getName()), updates, whereClause);

        try (Connection connection = openConnection()) {
            statementRunner.executeUpdate(connection, formattedQuery);
        }
    }

    public boolean isConnectionValid() {
        try (Connection connection = openConnection()) {
            if (connection == null) {
                logger.error("connection is null");
                return false;
            }
            final boolean valid = connection.isValid(10);
            if (!valid) {
                return false;
            }
            return true;
        } catch (SQLException e) {
            logger.errorException(e);
            return false;
        }
    }

    public String sanitizeName(String tableName) {
        if (tableName == null) {
            return null;
        }
        return tableName.replaceAll("\\W", "");
    }

    private Connection openConnection() {
        String plaintextPassword = CipherUtil.decryptSafe(database.getPassword(), moduleId, CipherUtil.CipherSpec.FRONTEND);
        if (StringUtils.isBlank(plaintextPassword)) {
            plaintextPassword = database.getPassword();
        }
        return statementRunner.getConnection(
                database.getDbType().getDisplayName(),
                database.getHost(),
                database.getDbName(),
                database.getUsername(),
                plaintextPassword,
                database.getOptionString()
        ).dbConnection;
    }
}
