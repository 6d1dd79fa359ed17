package de.zendalio;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;
import java.util.Map;

/**
 * Key-value storage for one module scope. getArray and getArrayCopy take the array class, such as
 * String[].class, because a Class object cannot carry the element type of a List. getAsType takes
 * a Jackson TypeReference for generic targets such as List<Map<String, Object>>, which a Class
 * cannot describe. getMap and getAllMaps return every key with a list of objects. Use
 * getStringOrDefault or getAsOptional when a key may be absent. The plain scalar getters return
 * primitives, so they cannot return null for a missing key.
 */
public interface ModuleStorage {

    /**
     * Gets a persisted value from a module scope as an integer.
     *
     * @param key The key of the value to retrieve.
     * @return The value as an integer.
     */
    int getInt(String key);

    /**
     * Gets a persisted value from a module scope as a long.
     *
     * @param key The key of the value to retrieve.
     * @return The value as a long.
     */
    long getLong(String key);

    /**
     * Gets a persisted value from a module scope as a boolean.
     *
     * @param key The key of the value to retrieve.
     * @return The value as a boolean.
     */
    boolean getBoolean(String key);

    /**
     * Gets a persisted value from a module scope as a string.
     *
     * @param key The key of the value to retrieve.
     * @return The value as a string.
     */
    String getString(String key);

    /**
     * Gets a persisted value from a module scope, or the provided default value.
     *
     * @param key  The key of the value to retrieve.
     * @param defaultValue The default value.
     * @return The value as a string, or the provided default value.
     */
    String getStringOrDefault(String key, String defaultValue);

    /**
     * Gets a list of strings from a module scope.
     *
     * @param key The key of the value to retrieve.
     * @return A list of strings.
     */
    List<String> getStringList(String key);

    /**
     * Gets a persisted value from a module scope as a generic object.
     *
     * @param key The key of the value to retrieve.
     * @return The value as an object.
     */
    Object getObject(String key);

    /**
     * Gets the raw value from a module scope.
     *
     * @param key The key of the value to retrieve.
     * @return The raw value.
     */
    Object getRaw(String key);

    /**
     * Persists the value for the given key only if it has been changed.
     *
     * @param key   The key to store the value under.
     * @param value The value to store.
     * @return True if the value was changed and persisted, false otherwise.
     */
    boolean setIfChanged(String key, Object value);

    /**
     * Gets a list of objects associated with the given key.
     *
     * @param key The key of the list to retrieve.
     * @return A list of objects.
     */
    List<Object> getList(String key);

    /**
     * Removes a value from the persistence layer.
     *
     * @param key The key of the value to remove.
     */
    void remove(String key);

    /**
     * Removes all values from the persistence layer.
     */
    void clear();

    /**
     * Gets a map of all items associated with a given key prefix.
     *
     * @param prefix The prefix of the keys to retrieve.
     * @return A map of the keys found and their lists of objects.
     */
    Map<String, List<Object>> getMap(String prefix);

    /**
     * Gets a map of all persistent values.
     *
     * @return A map of the keys and their lists of objects.
     */
    Map<String, List<Object>> getAllMaps();

    /**
     * Gets a list of all keys for the given key prefix.
     *
     * @param prefix The prefix of the keys to retrieve.
     * @return A list of strings representing the keys.
     */
    List<String> getKeys(String prefix);

    /**
     * Gets a list of all keys.
     *
     * @return A list of strings representing the keys.
     */
    List<String> getAllKeys();

    /**
     * Persists a value with a given key. The value can be any object.
     *
     * @param key   The key to store the value under.
     * @param value The object to store.
     * @param <T>   The type of the object to store.
     */
    <T> void put(String key, T value);

    /**
     * Retrieves a value by its key and converts it to the specified type.
     *
     * @param key The key of the value to look up.
     * @param clazz The class of the value to retrieve.
     * @param <T> The type of the object to retrieve.
     * @return The converted object.
     */
    <T> T getAs(String key, Class<T> clazz);

    /**
     * Retrieves a value by its key and converts it to the type of the given type reference.
     *
     * @param key The key of the value to look up.
     * @param typeReference The type reference describing the target type.
     * @param <T> The type of the object to retrieve.
     * @return The converted object.
     */
    <T> T getAsType(String key, TypeReference<T> typeReference);

    /**
     * Retrieves a value by its key and converts it to the specified type if present.
     *
     * @param key The key of the value to retrieve.
     * @param type The class of the value to retrieve.
     * @param <T> The type of the object to retrieve.
     * @return The converted object.
     */
    <T> T getAsOptional(String key, Class<T> type);

    /**
     * Puts a list of objects associated with the given key.
     *
     * @param key   The key of the list to store.
     * @param value The list of objects to store.
     * @param <T>   The type of the objects in the list.
     */
    <T> void putList(String key, List<T> value);

    /**
     * Retrieves a list of objects associated with the given key, converting them to the specified type.
     *
     * @param key   The key of the list to retrieve.
     * @param clazz The array class of the objects in the list.
     * @param <T>   The type of the objects in the list.
     * @return A list of objects.
     */
    <T> List<T> getArray(String key, Class<T[]> clazz);

    /**
     * Retrieves a copy of the list of objects associated with the given key, converting them to the specified type.
     *
     * @param key   The key of the list to retrieve.
     * @param clazz The array class of the objects in the list.
     * @param <T>   The type of the objects in the list.
     * @return A list of objects.
     */
    <T> List<T> getArrayCopy(String key, Class<T[]> clazz);
}
