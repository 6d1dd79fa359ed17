/*
 * Drives SqlService, SqlController, TableManager and SetupTableDao against a local PostgreSQL
 * database named test. Tables are described by a two-column enum and an anonymous TableDefinition.
 * Results are checked with direct JDBC queries made as the postgres role, not through the code
 * under test. Each test builds its own host and environment through field initializers. The first
 * test covers a table's whole lifecycle, the second checks the stored password, and the third
 * covers the host's setup key-value table.
 */
package de.zendalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.servlet.ServletContext;

import org.junit.jupiter.api.Test;
import org.springframework.web.context.ContextLoader;

/**
 * Runs against PostgreSQL on 127.0.0.1 as the role zendalio_pw (password "secret", checked by the
 * server; .ci/run sets it up).
 */
class SqlServiceTest {

    private final ModulesHost host = new ModulesHost();
    private final ModuleEnvironment env = host.env(host.instance(host.module("Core", 1), "Core", true));

    /**
     * Column names are the lowercase constant names, ID to "id" and NAME to "name", with INT and
     * TEXT types.
     */
    private enum Col implements Column {
        ID(ColumnType.INT), NAME(ColumnType.TEXT);

        private final ColumnType type;

        Col(ColumnType type) {
            this.type = type;
        }

        @Override
        public String getName() {
            return name().toLowerCase();
        }

        @Override
        public ColumnType getType() {
            return type;
        }
    }

    /**
     * Each call returns a new definition with the given name, both columns and an empty values
     * holder; the method reference SqlServiceTest::table also serves as the table factory passed
     * to createTable.
     */
    private static TableDefinition<Col> table(String name) {
        return new TableDefinition<>() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public List<Col> getColumns() {
                return List.of(Col.values());
            }

            @Override
            public ColumnValues<Col> getValues() {
                return new ColumnValues<>();
            }
        };
    }

    private SqlDatabase database(String password) throws Exception {
        // The frontend stores the password encrypted with the module id as key.
        String encrypted = CipherUtil.encrypt(password, env.getModuleId(), CipherUtil.CipherSpec.FRONTEND);
        return new SqlDatabase(SqlDatabase.DbType.POSTGRESQL, "127.0.0.1:5432", "test", "zendalio_pw", encrypted, null);
    }

    /**
     * Opens a new connection for each call, binds the single string parameter at index 1, and
     * returns the first column of the first row. The SQL must therefore have exactly one
     * placeholder and return at least one row.
     */
    private static long query(String sql, String table) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
             PreparedStatement st = c.prepareStatement(sql)) {
            st.setString(1, table);
            try (ResultSet rs = st.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    @Test
    void tableIsCreatedFilledTruncatedAndDropped() throws Exception {
        SqlDatabase db = database("secret");
        SqlService service = new SqlService(env);
        SqlController controller = new SqlController(service);
        // The nanoTime suffix gives each run a new table name.
        String name = "files_test_" + System.nanoTime();
        TableManager tables = new TableManager(env, db);

        // createTable accepts a name with a trailing "!" and returns true.
        assertTrue(service.createTable(db, name + "!", SqlServiceTest::table));
        assertTrue(tables.createTableIfNotExists(table(name)));
        // Values are passed as strings, even for the INT column. The quote in O'Brien must reach
        // the table unchanged, which the bound-parameter count below confirms.
        tables.insertRow(table(name), new ColumnValues<Col>().set(Col.ID, "7").set(Col.NAME, "O'Brien"));
        assertEquals(1, query("SELECT count(*) FROM " + name + " WHERE name = ?", "O'Brien"));
        // A null value is stored as SQL NULL, checked with IS NULL; the bound id string is cast to
        // int.
        tables.insertRow(table(name), new ColumnValues<Col>().set(Col.ID, "8").set(Col.NAME, null));
        assertEquals(1, query("SELECT count(*) FROM " + name + " WHERE name IS NULL AND id = ?::int", "8"));

        SqlController.DropTableRequest request = new SqlController.DropTableRequest();
        request.sqlDatabase = db;
        request.table = name;
        assertTrue(controller.truncateSqlTable(request));
        assertEquals(0, query("SELECT count(*) FROM " + name + " WHERE name <> ?", ""));
        assertTrue(controller.dropSqlTable(request));
        // The table's absence from pg_tables confirms the drop.
        assertEquals(0, query("SELECT count(*) FROM pg_tables WHERE tablename = ?", name));
        // Dropping it again fails and says so, and so does inserting into it.
        assertFalse(controller.dropSqlTable(request));
        // Inserting into the dropped table surfaces as a thrown SQLException rather than a result
        // value.
        assertThrows(SQLException.class, () -> tables.insertRow(table(name), new ColumnValues<Col>().set(Col.ID, "9")));
    }

    @Test
    void connectionTestChecksThePassword() throws Exception {
        SqlController controller = new SqlController(new SqlService(env));
        SqlController.TestConnectionRequest request = new SqlController.TestConnectionRequest();
        request.sqlDatabase = database("secret");
        assertTrue(controller.testSqlDatabaseConnection(request));
        request.sqlDatabase = database("wrong");
        // A wrong password makes the connection test return false rather than throw.
        assertFalse(controller.testSqlDatabaseConnection(request));
    }

    @Test
    void setupTableValuesAreUpsertedReadAndDeleted() throws Exception {
        // The host's setup table, and its data source published as the root web application context.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "")) {
            // The DAO works on the host's setup table, so the test creates that table first as the
            // postgres role.
            c.createStatement().execute("CREATE TABLE IF NOT EXISTS setup (key varchar PRIMARY KEY, value varchar)");
        }
        // ContextLoader needs a ServletContext; a dynamic proxy implements it with every method
        // returning null.
        new ContextLoader(host.context).initWebApplicationContext((ServletContext) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{ServletContext.class}, (proxy, method, args) -> null));
        SetupTableDao setup = new SetupTableDao(env);
        // A random key keeps runs from touching each other's entries.
        String key = "test." + UUID.randomUUID();
        assertTrue(setup.putSetupValue(key, "a"));
        // The second put on the same key also returns true and replaces the value, as the
        // following reads show.
        assertTrue(setup.putSetupValue(key, "b"));
        assertEquals(Optional.of("b"), setup.getSetupValue(key));
        assertEquals("b", setup.getAllSetupEntries().get(key));
        assertTrue(setup.deleteSetupValue(key));
        // After the delete, the value reads as an empty Optional.
        assertEquals(Optional.empty(), setup.getSetupValue(key));
    }
}
