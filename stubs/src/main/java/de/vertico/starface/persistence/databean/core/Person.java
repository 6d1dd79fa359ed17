/* Stand-in for the PBX host's person record (the person behind an account). */
package de.vertico.starface.persistence.databean.core;

public class Person {
    private final int id;
    private final long accountid;
    private final String firstname;
    private final String familyname;

    public Person(int id, long accountid, String firstname, String familyname) {
        this.id = id;
        this.accountid = accountid;
        this.firstname = firstname;
        this.familyname = familyname;
    }

    public int getId() {
        return id;
    }

    public long getAccountid() {
        return accountid;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getFamilyname() {
        return familyname;
    }

    /** "Familyname, Firstname", or whichever part is set. */
    public String getName() {
        return UserData.simpleName(firstname, familyname);
    }
}
