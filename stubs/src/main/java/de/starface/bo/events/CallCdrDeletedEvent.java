/* Stand-in for the PBX host's event: call-list rows deleted by an account. */
package de.starface.bo.events;

import java.util.List;

public class CallCdrDeletedEvent {
    private final int accountId;
    private final List<String> cdrIds;

    public CallCdrDeletedEvent(int accountId, List<String> cdrIds) {
        this.accountId = accountId;
        this.cdrIds = cdrIds;
    }

    public int getAccountId() {
        return accountId;
    }

    public List<String> getCdrIds() {
        return cdrIds;
    }
}
