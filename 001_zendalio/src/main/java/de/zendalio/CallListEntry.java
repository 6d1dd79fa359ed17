/*
 * Carries one call record as a flat set of public, mutable fields marked for serialization, with
 * two ways to build it. The no-argument constructor gives every field a neutral value, so no
 * string starts out null. The all-argument constructor copies each argument into the field of the
 * same name with no checks, so a null argument stays null.
 */
package de.zendalio;

@SerializedData
public class CallListEntry {

	public long id;
	/**
	 * callId is separate from id, and this class enforces no uniqueness on either, so several
	 * entries can carry the same callId.
	 */
	public long callId;
	public int cdrAccountId;
	public int callerAccountId;
	public String callerNumber;
	public String callerName;
	public int calledAccountId;
	public String calledNumber;
	public String calledName;
	public long startTime;
	public long ringingTime;
	public long linkTime;
	public long callResultTime;
	public boolean incoming;
	public boolean answered;
	public boolean hasVoicemail;
	/**
	 * duration and the later callDuration are separate fields that both constructors set
	 * independently; nothing in this class keeps them in step with each other or with the phase
	 * durations.
	 */
	public long duration;
	public String answeredBy;
	public int callResultCausedBy;
	public String comment;
	public String commentAuthor;
	public String commentModified;
	public boolean calledBack;
	public String calledBackAuthor;
	public String calledBackModified;
	public boolean deleted;
	public String callDescription;
	public String direction;
	public String result;
	public String voicemailId;
	public String groupId;
	public String userId;
	public String callerJabberId;
	public String callPartnerAccountId;
	public long announcementDuration;
	public long ringingDuration;
	public long waitingDuration;
	public long talkDuration;
	public long callDuration;

	/**
	 * Numbers default to zero, flags to false and text to the empty string, except direction,
	 * result and userId, which get the literal values below.
	 */
	public CallListEntry() {
		this.id = 0;
		this.callId = 0;
		this.cdrAccountId = 0;
		this.callerAccountId = 0;
		this.callerNumber = "";
		this.callerName = "";
		this.calledAccountId = 0;
		this.calledNumber = "";
		this.calledName = "";
		this.startTime = 0;
		this.ringingTime = 0;
		this.linkTime = 0;
		this.callResultTime = 0;
		this.incoming = false;
		this.answered = false;
		this.hasVoicemail = false;
		this.duration = 0;
		this.answeredBy = "";
		this.callResultCausedBy = 0;
		this.comment = "";
		this.commentAuthor = "";
		this.commentModified = "";
		this.calledBack = false;
		this.calledBackAuthor = "";
		this.calledBackModified = "";
		this.deleted = false;
		this.callDescription = "";
		this.direction = "OUTBOUND";
		this.result = "MISSED";
		this.voicemailId = "";
		this.groupId = "";
		// userId is a String, and its default is the text "0" rather than empty, unlike the other
		// identifier strings.
		this.userId = "0";
		this.callerJabberId = "";
		this.callPartnerAccountId = "";
		this.announcementDuration = 0;
		this.ringingDuration = 0;
		this.waitingDuration = 0;
		this.talkDuration = 0;
		this.callDuration = 0;
	}

	/**
	 * Arguments are positional and many share a type, so swapping two neighbouring long, int or
	 * String arguments still compiles and fills the wrong fields; the parameter order follows the
	 * field declarations exactly.
	 */
	public CallListEntry(long id, long callId, int cdrAccountId, int callerAccountId, String callerNumber, String callerName, int calledAccountId,
			String calledNumber, String calledName, long startTime, long ringingTime, long linkTime, long callResultTime, boolean incoming, boolean answered,
			boolean hasVoicemail, long duration, String answeredBy, int callResultCausedBy, String comment, String commentAuthor, String commentModified,
			boolean calledBack, String calledBackAuthor, String calledBackModified, boolean deleted, String callDescription, String direction, String result,
			String voicemailId, String groupId, String userId, String callerJabberId, String callPartnerAccountId, long announcementDuration,
			long ringingDuration, long waitingDuration, long talkDuration, long callDuration) {
		this.id = id;
		this.callId = callId;
		this.cdrAccountId = cdrAccountId;
		this.callerAccountId = callerAccountId;
		this.callerNumber = callerNumber;
		this.callerName = callerName;
		this.calledAccountId = calledAccountId;
		this.calledNumber = calledNumber;
		this.calledName = calledName;
		this.startTime = startTime;
		this.ringingTime = ringingTime;
		this.linkTime = linkTime;
		this.callResultTime = callResultTime;
		this.incoming = incoming;
		this.answered = answered;
		this.hasVoicemail = hasVoicemail;
		this.duration = duration;
		this.answeredBy = answeredBy;
		this.callResultCausedBy = callResultCausedBy;
		this.comment = comment;
		this.commentAuthor = commentAuthor;
		this.commentModified = commentModified;
		this.calledBack = calledBack;
		this.calledBackAuthor = calledBackAuthor;
		this.calledBackModified = calledBackModified;
		this.deleted = deleted;
		this.callDescription = callDescription;
		this.direction = direction;
		this.result = result;
		this.voicemailId = voicemailId;
		this.groupId = groupId;
		this.userId = userId;
		this.callerJabberId = callerJabberId;
		this.callPartnerAccountId = callPartnerAccountId;
		this.announcementDuration = announcementDuration;
		this.ringingDuration = ringingDuration;
		this.waitingDuration = waitingDuration;
		this.talkDuration = talkDuration;
		this.callDuration = callDuration;
	}

}
