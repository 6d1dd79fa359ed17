/*
 * Holds the mutable runtime state of one call: its key and id, a correlator channel and start
 * value, participant account ids, creation and update times, and a private flag with the account
 * that set it. The getters for the key, the channel and the participant set return "" or a new
 * empty LinkedHashSet when the field is null, so callers never receive null from them. That
 * substitute set is not stored, so changes made to it are lost unless they go through
 * setParticipantAccountIds.
 */
package de.zendalio;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Laufzeitzustand eines Anrufs.
 */
@SerializedData
public class CallState {
    private String callKey = "";
    /**
     * Has no default and is returned as is, so it can be null until a value is set.
     */
    private Long callId;
    private String correlatorChannel = "";
    private long correlatorStart;
    /**
     * LinkedHashSet keeps account ids in insertion order and drops duplicates.
     */
    private Set<Integer> participantAccountIds = new LinkedHashSet<>();
    private long createdAt;
    private long updatedAt;
    private boolean privateCall;
    /**
     * Stays 0 until a setter assigns an account id.
     */
    private int privateSetBy;

    public String getCallKey() {
        return this.callKey == null ? "" : this.callKey;
    }

    public void setCallKey(String callKey) {
        this.callKey = callKey;
    }

    public Long getCallId() {
        return this.callId;
    }

    public void setCallId(Long callId) {
        this.callId = callId;
    }

    public String getCorrelatorChannel() {
        return this.correlatorChannel == null ? "" : this.correlatorChannel;
    }

    public void setCorrelatorChannel(String correlatorChannel) {
        this.correlatorChannel = correlatorChannel;
    }

    public long getCorrelatorStart() {
        return this.correlatorStart;
    }

    public void setCorrelatorStart(long correlatorStart) {
        this.correlatorStart = correlatorStart;
    }

    public Set<Integer> getParticipantAccountIds() {
        return this.participantAccountIds == null ? new LinkedHashSet<>() : this.participantAccountIds;
    }

    public void setParticipantAccountIds(Set<Integer> participantAccountIds) {
        this.participantAccountIds = participantAccountIds;
    }

    public long getCreatedAt() {
        return this.createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getUpdatedAt() {
        return this.updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public boolean isPrivateCall() {
        return this.privateCall;
    }

    public void setPrivateCall(boolean privateCall) {
        this.privateCall = privateCall;
    }

    public int getPrivateSetBy() {
        return this.privateSetBy;
    }

    public void setPrivateSetBy(int privateSetBy) {
        this.privateSetBy = privateSetBy;
    }

    /**
     * Goes through the null-safe getter, so a null set yields false rather than an exception.
     */
    public boolean containsParticipant(int accountId) {
        return this.getParticipantAccountIds().contains(accountId);
    }
}
