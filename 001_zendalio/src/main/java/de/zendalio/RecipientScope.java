/*
 * Eight constants naming recipient selection scopes, with no fields or methods.
 */
package de.zendalio;

public enum RecipientScope {
    ALL, ALLUSERS, USERS, USER, ALLGROUPS, GROUPS, GROUP, NONE
};
