/*
 * Keeps a list of named entities whose storage is left to subclasses through getAll and setAll;
 * every change reads the full list, modifies it and writes all of it back with one setAll. getAll
 * must therefore return a modifiable list, since add, addAll, createAllNamed, update and upsertAll
 * change it in place before writing. New ids are the first eight characters of a random UUID, and
 * generated names are the prefix, a hyphen and the first three characters of that id.
 */
package de.zendalio;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;

public abstract class EntityStore<T extends NamedEntity> {

    private final String namePrefix;
    private final Supplier<? extends T> factory;


    public EntityStore(String namePrefix, Supplier<? extends T> factory) {
        this.namePrefix = namePrefix;
        this.factory = factory;
    }


    /**
     * Null input stores nothing and returns null; a blank id is replaced by a new one. No check
     * for an existing id is made here, so replacing an entity goes through update instead.
     */
    public T add(T n) {
        if (n == null) {
            return null;
        }
        if (StringUtils.isBlank(n.id)) {
            n.id = UUID.randomUUID().toString().substring(0, 8);
        }
        List<T> list = getAll();
        list.add(n);
        setAll(list);
        return n;
    }

    public T createNamed(String name) {
        T n = this.factory.get();
        n.id = UUID.randomUUID().toString().substring(0, 8);
        if (StringUtils.isEmpty(name)) {
            // Example: prefix "room" and id "3f9a1c2b" give "room-3f9". The check is isEmpty, not
            // isBlank, so a name of spaces is kept.
            n.name = this.namePrefix + "-" + n.id.substring(0, 3);
        } else {
            n.name = name;
        }
        return this.add(n);
    }

    public T create() {
        return this.createNamed("");
    }

    /**
     * Returns the given list with ids filled in, not the whole store; null or empty input writes
     * nothing. Elements must not be null, as each one's id is read.
     */
    public List<T> addAll(List<T> list) {
        if (list == null || list.isEmpty()) {
            return Collections.emptyList();
        }
        list.forEach(n -> {
            if (StringUtils.isBlank(n.id)) {
                n.id = UUID.randomUUID().toString().substring(0, 8);
            }
        });
        List<T> all = getAll();
        all.addAll(list);
        setAll(all);
        return list;
    }

    public List<T> createAllNamed(List<String> names) {
        if (names == null || names.isEmpty()) {
            return Collections.emptyList();
        }
        List<T> created = new ArrayList<>(names.size());
        names.forEach(name -> {
            T n = this.factory.get();
            n.id = UUID.randomUUID().toString().substring(0, 8);
            if (StringUtils.isEmpty(name)) {
                n.name = this.namePrefix + "-" + n.id.substring(0, 3);
            } else {
                n.name = name;
            }
            created.add(n);
        });
        List<T> all = getAll();
        all.addAll(created);
        setAll(all);
        return created;
    }

    /**
     * An unknown or null id reaches add as null, which stores nothing and returns null. Otherwise
     * the found entity gets a new id and its name a trailing star, "Lobby" becoming "Lobby*", and
     * is appended.
     */
    public T duplicate(String id) {
        T n = findById(id);
        if (n != null) {
            n.id = UUID.randomUUID().toString().substring(0, 8);
            n.name = n.name + "*";
        }
        return this.add(n);
    }

    public T findById(String id) {
        if (id == null) {
            return null;
        }
        return getAll()
                .stream()
                .filter(n -> StringUtils.equals(n.id, id))
                .findFirst().orElse(null);
    }

    /**
     * Result follows store order, not the order of ids; ids missing from the store are skipped.
     */
    public List<T> findAllById(List<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }
        return getAll()
                .stream()
                .filter(n -> ids.contains(n.id))
                .collect(Collectors.toList());
    }

    public void removeById(String id) {
        if (id == null) {
            return;
        }
        setAll(getAll()
                .stream()
                .filter(n -> !StringUtils.equals(n.id, id))
                .collect(Collectors.toList()));
    }

    public void removeAllById(List<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        setAll(getAll()
                .stream()
                .filter(n -> !ids.contains(n.id))
                .collect(Collectors.toList()));
    }

    public abstract List<T> getAll();

    public abstract void setAll(List<T> items);

    /**
     * Entities with a blank id are ignored; otherwise the entity replaces the one with the same id
     * or, if none has it, is appended.
     */
    public void update(T n) {
        if (n == null || StringUtils.isBlank(n.id)) {
            return;
        }
        List<T> list = getAll();
        upsert(list, n);
        setAll(list);
    }

    /**
     * Applies the same rule as update to each element but writes only once at the end.
     */
    public void upsertAll(Collection<T> collection) {
        if (collection == null || collection.isEmpty()) {
            return;
        }
        List<T> list = getAll();
        collection.forEach(n -> {
            if (n == null || StringUtils.isBlank(n.id)) {
                return;
            }
            upsert(list, n);
        });
        setAll(list);
    }

    /**
     * Only the first entry with a matching id is replaced.
     */
    private void upsert(final List<T> list, T n) {
        // not found -> add (index = -1)
        int index = IntStream.range(0, list.size())
                .filter(i -> StringUtils.equals(list.get(i).id, n.id))
                .findFirst()
                .orElse(-1);
        if (index == -1) {
            list.add(n);
        } else {
            list.set(index, n);
        }
    }

}
