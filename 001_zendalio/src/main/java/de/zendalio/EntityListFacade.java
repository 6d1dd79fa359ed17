/*
 * Base for list-style operations over an EntityStore: each method hands one change to the store
 * and then returns store.getAll(), so callers receive the complete list as it stands after the
 * change rather than just the affected items. The methods are protected, leaving subclasses to
 * choose which to expose.
 */
package de.zendalio;

import java.util.Collections;
import java.util.List;

public abstract class EntityListFacade<T extends NamedEntity, H extends EntityStore<T>> {

    protected final H store;


    public EntityListFacade(H store) {
        this.store = store;
    }


    protected List<T> addNamed(String name) {
        this.store.createNamed(name);
        return this.store.getAll();
    }

    protected List<T> add(T n) {
        this.store.add(n);
        return this.store.getAll();
    }

    protected List<T> list() {
        return this.store.getAll();
    }

    protected List<T> update(T n) {
        this.store.update(n);
        return this.store.getAll();
    }

    protected List<T> remove(String id) {
        this.store.removeById(id);
        return this.store.getAll();
    }

    /**
     * Clears by writing an empty list through setAll, the same path replaceAll takes.
     */
    protected List<T> clear() {
        this.store.setAll(Collections.emptyList());
        return this.store.getAll();
    }

    protected List<T> addAllNamed(List<String> names) {
        this.store.createAllNamed(names);
        return this.store.getAll();
    }

    protected List<T> addAll(List<T> list) {
        this.store.addAll(list);
        return this.store.getAll();
    }

    /**
     * If the id is unknown the store adds nothing and the unchanged list is returned.
     */
    protected List<T> duplicate(String id) {
        this.store.duplicate(id);
        return this.store.getAll();
    }

    protected List<T> removeAll(List<String> ids) {
        this.store.removeAllById(ids);
        return this.store.getAll();
    }

    protected List<T> replaceAll(List<T> list) {
        this.store.setAll(list);
        return this.store.getAll();
    }

    protected List<T> upsertAll(List<T> list) {
        this.store.upsertAll(list);
        return this.store.getAll();
    }

}
