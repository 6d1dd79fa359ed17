package de.zendalio;

import java.util.HashMap;
import java.util.Map;

/**
 * A map container for table column values
 *
 * @param <T> the type of the column definition
 */
public class ColumnValues<T extends Column> {

    private final Map<T, String> map;

    public ColumnValues() {
        this.map = new HashMap<>();
    }

    public Map<T, String> asMap() {
        return this.map;
    }

    public ColumnValues<T> set(T column, String value) {
        this.map.put(column, value);
        return this;
    }
    public String get(T column) {
        return this.map.get(column);
    }
}
