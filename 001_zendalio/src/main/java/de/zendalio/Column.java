/*
 * Contract for a table column: a name plus its ColumnType.
 */
package de.zendalio;

public interface Column {
    String getName();
    ColumnType getType();
}
