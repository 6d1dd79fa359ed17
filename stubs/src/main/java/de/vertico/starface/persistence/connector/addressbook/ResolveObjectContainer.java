/* Stand-in for the PBX host's address book lookup result: the hits in address book order. */
package de.vertico.starface.persistence.connector.addressbook;

import java.util.List;

public class ResolveObjectContainer {
    private final List<ResolveObject> resolveObjects;

    public ResolveObjectContainer(List<ResolveObject> resolveObjects) {
        this.resolveObjects = resolveObjects;
    }

    public List<ResolveObject> getResolveObjects() {
        return resolveObjects;
    }
}
