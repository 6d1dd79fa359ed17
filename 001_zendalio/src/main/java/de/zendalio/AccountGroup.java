/*
 * Holds a group's id, owning account id and name, which can be read only through getters.
 */
package de.zendalio;

@DocumentedModel
public class AccountGroup {

    private int id;
    private int accountId;
    private String name;
    /**
     * Fixed to "group" on every instance and can never be reassigned.
     */
    public final String type = "group";

    public AccountGroup() {}

    public AccountGroup(int id, int accountId, String name) {
        this.id = id;
        this.accountId = accountId;
        this.name = name;
    }

    public int getAccountId() {
        return accountId;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }


}
