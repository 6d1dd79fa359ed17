/* Stand-in for the PBX host's BeginTransaction function: starts a transaction on the JDBC connection. */
package de.vertico.starface.module.core.runtime.functions.db;

import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;

import java.sql.Connection;

public class BeginTransaction implements IBaseExecutable {

    public Connection dbConnection;

    @Override
    public void execute(IRuntimeEnvironment env) throws Exception {
        dbConnection.setAutoCommit(false);
    }
}
