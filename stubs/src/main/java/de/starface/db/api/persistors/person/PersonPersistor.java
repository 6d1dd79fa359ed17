/* Stand-in for the PBX host's person persistor: the person behind an account, from the host's account database. */
package de.starface.db.api.persistors.person;

import de.vertico.starface.persistence.connector.HostDirectory;
import de.vertico.starface.persistence.databean.core.ExtendedUserData;
import de.vertico.starface.persistence.databean.core.Person;

import java.util.Optional;

public class PersonPersistor {
    private final HostDirectory directory;

    public PersonPersistor(HostDirectory directory) {
        this.directory = directory;
    }

    public Optional<Person> getByAccountId(int accountId) {
        ExtendedUserData user = directory.users().get(accountId);
        return Optional.ofNullable(user).map(u -> new Person(u.getId(), accountId, u.getFirstName(), u.getFamilyName()));
    }
}
