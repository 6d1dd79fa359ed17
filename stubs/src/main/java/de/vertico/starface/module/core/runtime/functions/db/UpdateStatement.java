/* Stand-in for the PBX host's UpdateStatement function: runs an update on a real JDBC connection. */
package de.vertico.starface.module.core.runtime.functions.db;

import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;

import java.sql.Connection;
import java.sql.Statement;

public class UpdateStatement implements IBaseExecutable {

    public Connection dbConnection;
    public String statement;

    public int updateCount;

    @Override
    public void execute(IRuntimeEnvironment env) throws Exception {
        try (Statement st = dbConnection.createStatement()) {
            updateCount = st.executeUpdate(statement);
        }
    }
}
