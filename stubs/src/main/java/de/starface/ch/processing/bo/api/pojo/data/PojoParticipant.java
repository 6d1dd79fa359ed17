/* Stand-in for the PBX host's call participant as handed to routing: account, number and name. */
package de.starface.ch.processing.bo.api.pojo.data;

import de.starface.bo.callhandling.GlobalLineConfiguration;

import java.util.function.Supplier;

public class PojoParticipant {
    private int accountId;
    private String number;
    private String name;

    /** The host's participant reads the line configuration lazily; this stand-in needs none of it. */
    public PojoParticipant(Supplier<GlobalLineConfiguration> globalLineConfiguration) {
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }
}
