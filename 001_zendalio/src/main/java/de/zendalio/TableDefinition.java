/*
 * Describes a table by its name, its columns and a ColumnValues map.
 */
package de.zendalio;

import java.util.List;

public interface TableDefinition<E extends Column> {
    String getName();
    List<E> getColumns();

    ColumnValues<E> getValues();
}
