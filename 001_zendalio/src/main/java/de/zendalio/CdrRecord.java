/*
 * Typed row of the fp_cdr table: each getter and setter reads or writes one column of the shared
 * CdrTable.TABLE through jOOQ's generic get and set. Values come back as the boxed column types
 * and are null when the column holds no value. The constructor binds every instance to that single
 * TABLE instance, whose fields the accessors use as keys.
 */
package de.zendalio;

import org.jooq.impl.TableRecordImpl;

/**
 * Typed jOOQ record for {@link CdrTable}.
 */
public class CdrRecord extends TableRecordImpl<CdrRecord> {

    public CdrRecord() {
        super(CdrTable.TABLE);
    }

    /**
     * Read-only here: id is declared as an identity column, so its value comes from the database
     * rather than from a setter.
     */
    public Long getId() {
        return get(CdrTable.TABLE.id);
    }

    public String getCallKey() {
        return get(CdrTable.TABLE.callKey);
    }

    public void setCallKey(String callKey) {
        set(CdrTable.TABLE.callKey, callKey);
    }

    public Long getCallId() {
        return get(CdrTable.TABLE.callId);
    }

    public void setCallId(Long callId) {
        set(CdrTable.TABLE.callId, callId);
    }

    public String getCorrelatorChannel() {
        return get(CdrTable.TABLE.correlatorChannel);
    }

    public void setCorrelatorChannel(String correlatorChannel) {
        set(CdrTable.TABLE.correlatorChannel, correlatorChannel);
    }

    public Long getCorrelatorStart() {
        return get(CdrTable.TABLE.correlatorStart);
    }

    public void setCorrelatorStart(Long correlatorStart) {
        set(CdrTable.TABLE.correlatorStart, correlatorStart);
    }

    public String getParticipants() {
        return get(CdrTable.TABLE.participants);
    }

    public void setParticipants(String participants) {
        set(CdrTable.TABLE.participants, participants);
    }

    public Long getCreatedAt() {
        return get(CdrTable.TABLE.createdAt);
    }

    public void setCreatedAt(Long createdAt) {
        set(CdrTable.TABLE.createdAt, createdAt);
    }

    public Long getUpdatedAt() {
        return get(CdrTable.TABLE.updatedAt);
    }

    public void setUpdatedAt(Long updatedAt) {
        set(CdrTable.TABLE.updatedAt, updatedAt);
    }

    /**
     * May return null for a row that was never flagged; CdrRepository's mapping turns that null
     * into false, and a null privateSetBy into 0.
     */
    public Boolean getPrivateCall() {
        return get(CdrTable.TABLE.privateCall);
    }

    public void setPrivateCall(Boolean privateCall) {
        set(CdrTable.TABLE.privateCall, privateCall);
    }

    public Integer getPrivateSetBy() {
        return get(CdrTable.TABLE.privateSetBy);
    }

    public void setPrivateSetBy(Integer privateSetBy) {
        set(CdrTable.TABLE.privateSetBy, privateSetBy);
    }
}
