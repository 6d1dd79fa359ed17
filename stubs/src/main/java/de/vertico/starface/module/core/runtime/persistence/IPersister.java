/* Stand-in for the PBX host's module persister: values per scope and key; key patterns use SQL LIKE ('%', '_'). */
package de.vertico.starface.module.core.runtime.persistence;

import java.util.List;
import java.util.Map;

public interface IPersister {

    /** The first value stored under the key, or null. */
    Object getValue(String scope, String key) throws PersistenceException;

    /** The values of all keys matching the pattern, in key order. */
    List<Object> getValues(String scope, String keyPattern) throws PersistenceException;

    /** The keys matching the pattern, sorted. */
    List<String> getKeys(String scope, String keyPattern) throws PersistenceException;

    /** Each key matching the pattern with its values. */
    Map<String, List<Object>> getKeyValueMap(String scope, String keyPattern) throws PersistenceException;

    /** Stores the value under each of the keys, replacing what they held. */
    void setValue(String scope, List<String> keys, Object value) throws PersistenceException;

    /** Deletes the keys matching the pattern. */
    void deleteValues(String scope, String keyPattern) throws PersistenceException;
}
