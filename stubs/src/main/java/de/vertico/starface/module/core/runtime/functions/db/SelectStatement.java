/* Stand-in for the PBX host's SelectStatement function: runs any SQL statement, rows of a result kept. */
package de.vertico.starface.module.core.runtime.functions.db;

import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SelectStatement implements IBaseExecutable {

    public Connection dbConnection;
    public String statement;

    public boolean errorOccured;
    public List<Map<String, Object>> result = new ArrayList<>();

    @Override
    public void execute(IRuntimeEnvironment env) throws Exception {
        try (Statement st = dbConnection.createStatement()) {
            if (st.execute(statement)) {
                try (ResultSet rs = st.getResultSet()) {
                    ResultSetMetaData meta = rs.getMetaData();
                    while (rs.next()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (int i = 1; i <= meta.getColumnCount(); i++) {
                            row.put(meta.getColumnLabel(i), rs.getObject(i));
                        }
                        result.add(row);
                    }
                }
            }
        } catch (SQLException | RuntimeException e) {
            errorOccured = true;
            throw e;
        }
    }
}
