/*
 * Reads and writes key/value rows of the setup table over JDBC. Each call takes a fresh connection
 * from DataSourceProvider, which try-with-resources closes again. Every method catches
 * SQLException and ClassNotFoundException, logs them when a logger exists and returns a neutral
 * result: a possibly partial map, an empty Optional or false. Callers therefore cannot tell a
 * missing key from a failed query.
 */
package de.zendalio;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SetupTableDao {
    private final ModuleLogger logger;

    @Autowired
    public SetupTableDao(ModuleLogger logger) {
        this.logger = logger;
    }

    public SetupTableDao(ModuleEnvironment env) {
        // With a null environment there is no logger, and every failure is then dropped without a
        // trace.
        this.logger = (env == null)
            ? null
            : env.getLogger();
    }

    public Map<String, String> getAllSetupEntries() {
        Map<String, String> entries = new HashMap<String, String>();
        try (
            Connection con = DataSourceProvider.openConnection();
            PreparedStatement statement = con.prepareStatement("SELECT key,value FROM setup");
        ) {
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    // A later row with an equal key overwrites the earlier one; SQL NULL values
                    // are stored as null map values.
                    entries.put(resultSet.getString("key"), resultSet.getString("value"));
                }
            }
        } catch (SQLException | ClassNotFoundException e) {
            if (logger != null) {
                logger.errorWithStack("Failed to get setup table entries", e);
            }
        }
        // If the query fails partway through, the rows read so far are still returned.
        return entries;
    }

    public Optional<String> getSetupValue(String key) {
        try (
            Connection con = DataSourceProvider.openConnection();
            PreparedStatement statement = con.prepareStatement("SELECT value FROM setup WHERE key = ?");
        ) {
            statement.setString(1, key);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    // A row whose value is SQL NULL gives empty, the same as a missing row.
                    return Optional.ofNullable(resultSet.getString("value"));
                }
            }
        } catch (SQLException | ClassNotFoundException e) {
            if (logger != null) {
                logger.errorWithStack("Failed to get setup table value for " + key, e);
            }
        }
        return Optional.empty();
    }

    public boolean putSetupValue(String key, String value) {
        try (
            Connection con = DataSourceProvider.openConnection();
            PreparedStatement statement = con.prepareStatement(
                "INSERT INTO setup (key, value) VALUES (?, ?) ON CONFLICT (key) DO UPDATE SET value = EXCLUDED.value");
        ) {
            statement.setString(1, key);
            statement.setString(2, value);
            // ON CONFLICT (key) needs a unique constraint or index on key; the upsert counts one
            // row whether it inserts or updates, so true only means a row was written.
            return statement.executeUpdate() > 0;
        } catch (SQLException | ClassNotFoundException e) {
            if (logger != null) {
                logger.errorWithStack("Failed to set setup table value for " + key, e);
            }
        }
        return false;
    }

    public boolean deleteSetupValue(String key) {
        try (
            Connection con = DataSourceProvider.openConnection();
            PreparedStatement statement = con.prepareStatement("DELETE FROM setup WHERE key = ?");
        ) {
            statement.setString(1, key);
            // false covers both a key that was not present and a failed statement.
            return statement.executeUpdate() > 0;
        } catch (SQLException | ClassNotFoundException e) {
            if (logger != null) {
                logger.errorWithStack("Failed to delete setup table entry for " + key, e);
            }
        }
        return false;
    }
}
