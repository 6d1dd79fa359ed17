/*
 * Table and connection commands for a given SqlDatabase, delegating to SqlService and mapping its
 * exceptions to ApiException. IllegalArgumentException is passed on with its own message;
 * SQLException gets a fixed message with the original as cause.
 */
package de.zendalio;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SqlController {

    private final SqlService sqlService;

    @Autowired
    public SqlController(SqlService sqlService) {
        this.sqlService = sqlService;
    }

    @CoreCommand(command = "DROP_SQL_TABLE", async = false)
    public boolean dropSqlTable(DropTableRequest request) {
        try {
            return sqlService.dropTable(request.sqlDatabase, request.table);
        } catch (IllegalArgumentException e) {
            throw new ApiException(e.getMessage());
        } catch (SQLException e) {
            throw new ApiException("SQL error while dropping table", e);
        }
    }

    @CoreCommand(command = "TEST_SQL_DATABASE_CONNECTION", async = false)
    public boolean testSqlDatabaseConnection(TestConnectionRequest request) {
        try {
            // Only IllegalArgumentException is mapped here, because isConnectionValid is not
            // declared to throw SQLException.
            return sqlService.isConnectionValid(request.sqlDatabase);
        } catch (IllegalArgumentException e) {
            throw new ApiException(e.getMessage());
        }
    }

    @CoreCommand(command = "TRUNCATE_SQL_TABLE", async = false)
    public boolean truncateSqlTable(DropTableRequest request) {
        try {
            return sqlService.truncateTable(request.sqlDatabase, request.table);
        } catch (IllegalArgumentException e) {
            throw new ApiException(e.getMessage());
        } catch (SQLException e) {
            throw new ApiException("SQL error while truncating table", e);
        }
    }

    public static class DropTableRequest implements ModuleTag {
        public SqlDatabase sqlDatabase;
        public String table;
    }

    public static class TestConnectionRequest implements ModuleTag {
        public SqlDatabase sqlDatabase;
    }
}
