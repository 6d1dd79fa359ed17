package de.zendalio;

import de.starface.bo.GroupBusinessObject;
import de.starface.bo.UserBusinessObject;
import de.starface.bo.callhandling.CallService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Anreicherung eines Anrufs um Informationen, die nicht in der DB gespeichert werden.
 * Setzt die im {@link CallEntryMapper} leer gelassenen Felder.
 */
@Component
public class CallEntryEnricher {
    public static final String NO_NAME_PLACEHOLDER = "---";
    private final CallService callService;
    private final GroupBusinessObject groupBusinessObject;
    private final UserBusinessObject userBusinessObject;
    /**
     * The prefix is read on the first enrich call and then kept for the life of this bean. A
     * missing external prefix becomes "".
     */
    private String globalPrefix = null;

    @Autowired
    public CallEntryEnricher(CallService callService, GroupBusinessObject groupBusinessObject, UserBusinessObject userBusinessObject) {
        this.callService = callService;
        this.groupBusinessObject = groupBusinessObject;
        this.userBusinessObject = userBusinessObject;
    }

    /**
     * Die Anreicherung ergänzt die Daten aus dem {@link CallEntryMapper}.
     *
     * @param callEntry callEntry dessen Werte korrigiert werden.
     * @return callEntry
     */
    public CallListEntry enrich(CallListEntry callEntry) {
        if (this.globalPrefix == null) {
            this.globalPrefix = this.callService.getGlobalLineConfiguration().getExternalPrefix().orElse("");
        }

        // The name comes from the other party: the caller for incoming calls, the called side for
        // outgoing ones. A positive account ID is resolved through the user business object,
        // otherwise the stored name is used.
        String callerName = callEntry.incoming ? (callEntry.callerAccountId > 0 ? this.userBusinessObject.getNameForAccountIdOrDefault(callEntry.callerAccountId, NO_NAME_PLACEHOLDER) : callEntry.callerName) : (callEntry.calledAccountId > 0 ? this.userBusinessObject.getNameForAccountIdOrDefault(callEntry.calledAccountId, NO_NAME_PLACEHOLDER) : callEntry.calledName);
        // A null or blank name shows as "---", so the description is never empty.
        callEntry.callDescription = callerName == null || callerName.trim().isEmpty() ? NO_NAME_PLACEHOLDER : callerName;

        // Überschriebene Attribute für direction
        callEntry.direction = callEntry.incoming ? "INBOUND" : "OUTBOUND";

        // Überschriebene Attribute für result
        callEntry.result = callEntry.answered && !callEntry.hasVoicemail ? "ANSWERED" : "MISSED";

        // Überschriebene Attribute für voicemailId
        callEntry.voicemailId = callEntry.hasVoicemail ? String.valueOf(callEntry.callId) : "";

        // Überschriebene Attribute für groupId und userId
        if (this.groupBusinessObject.isGroupAccountId(callEntry.cdrAccountId)) {
            // For group CDRs only groupId is set, and userId keeps the "" from the mapper.
            callEntry.groupId = String.valueOf(callEntry.calledAccountId);
        } else {
            // The user is the called account for incoming calls and the caller account for
            // outgoing ones.
            callEntry.userId = callEntry.incoming ? String.valueOf(callEntry.calledAccountId) : String.valueOf(callEntry.callerAccountId);
        }

        // Überschriebene Attribute für callerJabberId
        callEntry.callerJabberId = "";

        // Überschriebene Attribute für callPartnerAccountId
        callEntry.callPartnerAccountId = String.valueOf(callEntry.incoming ? callEntry.callerAccountId : callEntry.calledAccountId);

        // Überschriebene Attribute für die Nummern
        callEntry.calledNumber = this.globalPrefix + callEntry.calledNumber;
        // The prefix is prepended on every call. Each entry must be enriched only once, or the
        // prefix appears twice.
        callEntry.callerNumber = this.globalPrefix + callEntry.callerNumber;

        // Überschriebene Attribute für time
        // Behandlung von fehlenden Daten aus dem CDR
        if (callEntry.linkTime > 0 && callEntry.ringingTime <= 0) {
            // A linked call without a ringing timestamp gets a ringing duration of 0.
            callEntry.ringingTime = callEntry.linkTime;
        } else if (callEntry.ringingTime > 0 && callEntry.linkTime <= 0) {
            // use result time
            callEntry.linkTime = callEntry.callResultTime;
        } else if (callEntry.ringingTime <= 0 && callEntry.linkTime <= 0) {
            // set all times to result time
            callEntry.ringingTime = callEntry.callResultTime;
            // With neither timestamp present, ringing and talk durations become 0, and all the
            // time counts as announcement.
            callEntry.linkTime = callEntry.callResultTime;
        }

        // Berechnen der Dauer:
        long announcementDurationMilliseconds = callEntry.ringingTime - callEntry.startTime;
        // All values are milliseconds. For example, start 1000, ringing 3000, link 8000 and result
        // 68000 give announcement 2000, ringing 5000, waiting 7000, talk 60000 and call 67000.
        long ringingDurationMilliseconds = callEntry.linkTime - callEntry.ringingTime;
        callEntry.announcementDuration = announcementDurationMilliseconds;
        callEntry.ringingDuration = ringingDurationMilliseconds;
        callEntry.waitingDuration = announcementDurationMilliseconds + ringingDurationMilliseconds;
        callEntry.talkDuration = callEntry.callResultTime - callEntry.linkTime;
        // callDuration always equals callResultTime minus startTime, whichever branch above ran.
        callEntry.callDuration = callEntry.waitingDuration + callEntry.talkDuration;
        return callEntry;
    }
}
