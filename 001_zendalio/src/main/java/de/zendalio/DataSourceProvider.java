/*
 * Hands out JDBC connections from a DataSource bean that is looked up once in the root Spring web
 * application context and then kept in a static volatile field. Each openConnection call asks that
 * DataSource for a new connection, which the caller must close.
 */
package de.zendalio;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

public class DataSourceProvider {
    private static final String DATA_SOURCE_BEAN_NAME = "asteriskDataSource";

    private static volatile DataSource cachedDataSource;

    public static Connection openConnection() throws ClassNotFoundException, SQLException {
        return lookupDataSource().getConnection();
    }

    private static DataSource lookupDataSource() throws SQLException {
        // The volatile field is read once into a local, so the null check and the return see the
        // same value; if two threads both see null, both do the lookup and the last one to finish
        // is cached.
        final DataSource cached = cachedDataSource;
        if (cached != null) {
            return cached;
        }
        final WebApplicationContext rootCtx = ContextLoader.getCurrentWebApplicationContext();
        // When no root context is registered, the failure is reported as SQLException, so callers
        // handle it like any other database error.
        if (rootCtx == null) {
            throw new SQLException("STARFACE root application context not available");
        }
        final DataSource ds = rootCtx.getBean(DATA_SOURCE_BEAN_NAME, DataSource.class);
        cachedDataSource = ds;
        return ds;
    }
}
