package de.zendalio;

import de.vertico.starface.persistence.connector.PersonAndAccountHandler;

public class PersonAdminPermissionChecker implements UserPermissionChecker {
    private final PersonAndAccountHandler personHandler;

    /**
     * Constructs a permission checker using person and account handler.
     *
     * @param personHandler handler for person/account operations
     */
    public PersonAdminPermissionChecker(PersonAndAccountHandler personHandler) {
        this.personHandler = personHandler;
    }

    @Override
    public boolean hasAdminPermission(int personId) {
        return personHandler.hasAdminPermission(personId);
    }
}
