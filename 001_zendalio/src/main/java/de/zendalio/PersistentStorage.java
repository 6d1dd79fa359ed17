/*
 * Key-value storage for one persister scope that adapts IPersister to ModuleStorage, with typed
 * getters, JSON (de)serialisation and key-pattern queries. Every instance shares one read/write
 * lock from LockKind.STORAGE, so reads across all scopes run in parallel while writes, removals
 * and clears are exclusive. Most methods log failures and return a neutral value: 0, false, an
 * empty string, an empty collection or null. getRaw and getAsOptional throw StorageAccessException
 * instead. Value writes go through setIfChanged, which throws StorageFrozenException while
 * moduleScopes reports an archive; remove and clear are not checked against that state.
 */
package de.zendalio;

import com.fasterxml.jackson.core.type.TypeReference;

import de.vertico.starface.module.core.runtime.persistence.IPersister;
import de.vertico.starface.module.core.runtime.persistence.PersistenceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Speicher für vom Modul benötigte Daten. Bietet die Möglichkeit übergreifende und Instanz spezifische Daten auf
 * verschiedene Arten zu speichern.
 */
public class PersistentStorage implements ModuleStorage {

    /**
     * Public scope names for callers; an instance itself only uses the scope string its
     * constructor receives.
     */
    public static final String MODULE_SCOPE = "MODULE";
    public static final String INSTANCE_SCOPE = "INSTANCE";

    private final ModuleLogger logger;
    private final IPersister persister;
    private final ModuleScopes moduleScopes;
    private final String scope;

    /**
     * Static, so the same lock pair guards every instance and any other user of LockKind.STORAGE.
     */
    private static final ReentrantReadWriteLock.ReadLock readLock = LockKind.STORAGE.getLock().readLock();
    private static final ReentrantReadWriteLock.WriteLock writeLock = LockKind.STORAGE.getLock().writeLock();

    /**
     * Package-private, so only code in this package creates instances, and the scope stays fixed
     * for the instance's life.
     */
    PersistentStorage(ModuleLogger logger, IPersister persister, ModuleScopes moduleScopes, String scope) {
        this.logger = logger;
        this.persister = persister;
        this.moduleScopes = moduleScopes;
        this.scope = scope;
    }

    @Override
    public int getInt(String key) {
        try {
            // A stored value of another type, for example a Long, raises ClassCastException, which
            // is logged and reported as 0, just like a missing key.
            final Integer value = (Integer) getObject(key);
            if (value == null) {
                return 0;
            }
            return value;
        } catch (ClassCastException e) {
            logger.errorException(e);
            return 0;
        }
    }

    @Override
    public long getLong(String key) {
        try {
            final Long value = (Long) getObject(key);
            if (value == null) {
                return 0;
            }
            return value;
        } catch (ClassCastException e) {
            // Values stored as Integer or String end up here; for example, a stored Integer 42
            // fails the cast, String.valueOf gives "42", parseLong gives 42L, and that value is
            // written back as a Long so later reads take the direct cast.
            logger.trace("Cant cast, use parseLong");
            logger.logStackTrace(e);
            // gespeicherten Wert als long neu ablegen, nicht lesbare Werte entfernen
            try {
                final long asLong = Long.parseLong(String.valueOf(getObject(key)));
                try {
                    setIfChanged(key, asLong);
                } catch (Exception ignored) {
                    // While an archive runs, setIfChanged throws StorageFrozenException; the parsed value
                    // is still returned and the rewrite waits for a later read.
                }
                return asLong;
            }  catch (NumberFormatException ne) {
                // A non-numeric value such as "abc" is deleted, so later reads return 0 directly
                // instead of failing again.
                remove(key);
            } catch (Exception ignored) {
            }
            return 0;
        }
    }

    @Override
    public boolean getBoolean(String key) {
        try {
            final Boolean value = (Boolean) getObject(key);
            // Both a missing key and a stored false give false.
            return value != null && value;
        } catch (ClassCastException e) {
            logger.errorException(e);
            return false;
        }
    }

    @Override
    public String getString(String key) {
        // A missing key reads as an empty string, not null, so getAs, getAsType and getArray hand
        // an empty string to JsonUtils in that case.
        return getStringOrDefault(key, "");
    }

    @Override
    public String getStringOrDefault(String key, String defaultValue) {
        try {
            final String value = (String) getObject(key);
            if (value == null) {
                return defaultValue;
            }
            return value;
        } catch (ClassCastException e) {
            logger.errorException(e);
            return defaultValue;
        }
    }

    @Override
    public List<String> getStringList(String key) {
        try {
            // Unchecked cast: only the List itself is checked here, so elements of another type
            // show up later as ClassCastException in the caller.
            final List<String> value = (List<String>) getObject(key);
            if (value == null) {
                return new ArrayList<>();
            }
            return value;
        } catch (ClassCastException e) {
            logger.errorException(e);
            return new ArrayList<>();
        }
    }

    @Override
    public Object getObject(String key) {
        // Every failure is logged and reported as null, so a broken read looks the same as a
        // missing key; getRaw is the variant that tells the two apart.
        try {
            // lock() comes before the inner try, so the finally only unlocks a lock that was
            // actually acquired.
            readLock.lock();
            try {
                return persister.getValue(scope, key);
            } finally {
                readLock.unlock();
            }
        } catch (PersistenceException e) {
            logger.error("[StarfaceStorage] PersistenceException: maybe caused by module update or resource change");
            logger.logStackTrace(e);
        } catch (Exception e) {
            logger.errorException(e);
        }
        return null;
    }

    @Override
    public Object getRaw(String key) {
        try {
            readLock.lock();
            try {
                return persister.getValue(scope, key);
            } finally {
                readLock.unlock();
            }
        } catch (Exception e) {
            // Wraps any read failure together with its key and scope, so callers can tell an error
            // from a missing value.
            throw new StorageAccessException(
                    "[StarfaceStorage] reading '" + key + "' in scope '" + scope + "' failed", e);
        }
    }

    @Override
    public boolean setIfChanged(String key, Object value) {
        // Checked before the try, so this exception is not caught by the catch below and reaches
        // the caller.
        if (moduleScopes.isArchived()) {
            throw new StorageFrozenException("Backup or archive in progress. Cannot store data. Database may be frozen");
        }
        try {
            writeLock.lock();
            try {
                // The value is written without comparing it to the stored one; true only means the
                // persister threw nothing.
                persister.setValue(scope, Collections.singletonList(key), value);
                return true;
            } finally {
                writeLock.unlock();
            }
        } catch (Exception e) {
            logger.errorException(e);
            return false;
        }
    }

    @Override
    public List<Object> getList(String key) {
        try {
            readLock.lock();
            try {
                return persister.getValues(scope, key);
            } finally {
                readLock.unlock();
            }
        } catch (PersistenceException e) {
            logger.error("[StarfaceStorage] PersistenceException: maybe caused by module update or resource change");
            logger.logStackTrace(e);
        } catch (Exception e) {
            logger.errorException(e);
        }
        // Unlike getMap and getKeys, failure gives null rather than an empty collection, which
        // getArrayCopy checks for.
        return null;
    }

    @Override
    public void remove(String key) {
        try {
            writeLock.lock();
            try {
                persister.deleteValues(scope, key);
            } finally {
                writeLock.unlock();
            }
        } catch (PersistenceException e) {
            logger.error("[StarfaceStorage] PersistenceException: maybe caused by module update or resource change");
            logger.logStackTrace(e);
        } catch (Exception e) {
            logger.errorException(e);
        }
    }

    @Override
    public void clear() {
        try {
            writeLock.lock();
            try {
                // Uses the same "%" pattern as getAllKeys and getAllMaps to cover the whole scope.
                persister.deleteValues(scope, "%");
            } finally {
                writeLock.unlock();
            }
        } catch (PersistenceException e) {
            logger.error("[StarfaceStorage] PersistenceException: maybe caused by module update or resource change");
            logger.logStackTrace(e);
        } catch (Exception e) {
            logger.errorException(e);
        }
    }

    @Override
    public Map<String, List<Object>> getAllMaps() {
        return getMap("%");
    }

    @Override
    public Map<String, List<Object>> getMap(String keyPattern) {
        try {
            readLock.lock();
            try {
                return persister.getKeyValueMap(scope, keyPattern);
            } finally {
                readLock.unlock();
            }
        } catch (PersistenceException e) {
            logger.error("[StarfaceStorage] PersistenceException: maybe caused by module update or resource change");
            logger.logStackTrace(e);
        } catch (Exception e) {
            logger.errorException(e);
        }
        // Failure gives an empty map, not null.
        return new HashMap<>();
    }

    @Override
    public List<String> getAllKeys() {
        return getKeys("%");
    }

    @Override
    public List<String> getKeys(String keyPattern) {
        try {
            readLock.lock();
            try {
                return persister.getKeys(scope, keyPattern);
            } finally {
                readLock.unlock();
            }
        } catch (PersistenceException e) {
            logger.error("[StarfaceStorage] PersistenceException: maybe caused by module update or resource change");
            logger.logStackTrace(e);
        } catch (Exception e) {
            logger.errorException(e);
        }
        return new ArrayList<>();
    }

    @Override
    public <T> void put(String key, T data) {
        // A null value removes the key instead of storing JSON null, and that removal is not
        // blocked during an archive.
        if (data == null) {
            remove(key);
            return;
        }
        try {
            // Only JsonOperationException is caught, so StorageFrozenException from setIfChanged reaches
            // the caller.
            setIfChanged(key, JsonUtils.toJson(data));
        } catch (JsonOperationException e) {
            logger.errorException(e);
        }
    }

    @Override
    public <T> T getAs(String key, Class<T> valueType) {
        final String data = getString(key);
        // JSON that cannot be parsed is logged and gives null, the same result a caller sees for
        // other unreadable values.
        try {
            return JsonUtils.fromJson(data, valueType);
        } catch (JsonOperationException e) {
            logger.errorException(e);
            return null;
        }
    }

    @Override
    public <T> T getAsType(String key, TypeReference<T> typeReference) {
        final String data = getString(key);
        try {
            return JsonUtils.fromJsonReference(data, typeReference);
        } catch (JsonOperationException e) {
            logger.errorException(e);
            return null;
        }
    }

    @Override
    public <T> T getAsOptional(String key, Class<T> valueType) {
        // A missing key gives null. A read failure, a non-String value or unreadable JSON throws
        // StorageAccessException.
        final Object value = getRaw(key);
        if (value == null) {
            return null;
        }
        try {
            // The cast sits inside the try, so a non-String value becomes the same
            // StorageAccessException as unreadable JSON.
            return JsonUtils.fromJson((String) value, valueType);
        } catch (ClassCastException | JsonOperationException e) {
            throw new StorageAccessException(
                    "[StarfaceStorage] value '" + key + "' in scope '" + scope
                    + "' is not readable as " + valueType.getSimpleName(), e);
        }
    }

    @Override
    public <T> void putList(String key, List<T> data) {
        try {
            // Goes through setIfChanged, so while archived StorageFrozenException reaches the caller.
            setIfChanged(key, JsonUtils.toJson(data));
        } catch (JsonOperationException e) {
            logger.errorException(e);
        }
    }

    @Override
    public <T> List<T> getArray(String key, Class<T[]> objectArray) {
        final String data = getString(key);
        try {
            final T[] values = JsonUtils.fromJson(data, objectArray);
            // Null from fromJson becomes an empty list; Arrays.asList is fixed-size, so it is
            // copied into an ArrayList that callers can grow.
            if (values == null) {
                return new ArrayList<>();
            } else {
                return new ArrayList<T>(Arrays.asList(values));
            }
        } catch (JsonOperationException e) {
            logger.errorException(e);
            return new ArrayList<>();
        }
    }

    @Override
    public <T> List<T> getArrayCopy(String key, Class<T[]> objectArray) {
        final List<T> result = new ArrayList<>();
        try {
            final List<Object> values = getList(key);
            if (values == null) {
                return result;
            }
            for (Object object : values) {
                // Null entries are skipped, and an entry that fails to parse is logged and
                // skipped, so one bad entry does not drop the others.
                if (object == null) {
                    continue;
                }
                try {
                    final T[] array = JsonUtils.fromJson(String.valueOf(object), objectArray);
                    if (array != null) {
                        result.addAll(Arrays.asList(array));
                    }
                } catch (JsonOperationException e) {
                    logger.errorException(e);
                } catch (Exception e) {
                    logger.errorException(e);
                }
            }
        } catch (Exception e) {
            logger.errorException(e);
        }
        return result;
    }
}
