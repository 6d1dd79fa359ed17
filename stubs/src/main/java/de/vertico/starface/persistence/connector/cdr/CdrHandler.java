/*
 * Stand-in for the PBX host's CDR handler: the call-list updates it is asked to send to the
 * users' clients are recorded, not sent.
 */
package de.vertico.starface.persistence.connector.cdr;

import de.starface.integration.uci.java.v30.values.CdrUpdateType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CdrHandler {

    /** One update to a call-list row as asked for. */
    public record CdrUpdate(long cdrId, int accountId, CdrUpdateType type, Object payload) {
    }

    /** The updates asked for, oldest first. */
    public final List<CdrUpdate> updates = new CopyOnWriteArrayList<>();

    public void publishCdrUpdate(long cdrId, int accountId, CdrUpdateType type, Object payload) {
        updates.add(new CdrUpdate(cdrId, accountId, type, payload));
    }
}
