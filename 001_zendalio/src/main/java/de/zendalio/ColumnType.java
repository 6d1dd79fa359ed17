package de.zendalio;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

public enum ColumnType {
    BIGINT("BIGINT"),
    BOOLEAN("BOOLEAN"),
    /** MSSQL has no native boolean type; map onto BIT (1/0). Use via {@link #forDialect(SqlDatabase.DbType)}. */
    BIT("BIT"),
    DATE_TIME("DATETIME", "'0000-00-00 00:00'"),
    DECIMAL("DECIMAL"),
    DOUBLE("DOUBLE"),
    INT("INTEGER"),
    TEXT("TEXT", "''");

    private final String sqlType;
    private final String defaultValue;

    ColumnType(String sqlType) {
        this(sqlType, "NULL");
    }

    ColumnType(String sqlType, String defaultValue) {
        this.sqlType = sqlType;
        this.defaultValue = defaultValue;
    }

    public String getSqlType() {
        return sqlType;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String formatValue(String value) {
        switch (this) {
            case DATE_TIME:
                if (StringUtils.isBlank(value)) {
                    return defaultValue;
                }
                return "'" + value.replace("'", "''") + "'";
            case TEXT:
                if (value == null) {
                    return "NULL";
                }
                return "'" + value.replace("'", "''") + "'";
            default:
                if (value == null
                        || isNumber(value)
                        || "NULL".equalsIgnoreCase(value.trim())
                        || ((this == BOOLEAN || this == BIT)
                            && ("TRUE".equalsIgnoreCase(value.trim()) || "FALSE".equalsIgnoreCase(value.trim())))) {
                    return value;
                }
                return "'" + value.replace("'", "''") + "'";
        }
    }

    private static boolean isNumber(String value) {
        try {
            new BigDecimal(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Resolves the SQL type for the given database dialect.
     *
     * <p>MSSQL has no native boolean type, so {@link #BOOLEAN} is mapped to {@link #BIT} there.
     * All other dialects and types resolve to themselves.</p>
     */
    public ColumnType forDialect(SqlDatabase.DbType dbType) {
        if (dbType == SqlDatabase.DbType.MSSQL && this == BOOLEAN) {
            return BIT;
        }
        return this;
    }
}
