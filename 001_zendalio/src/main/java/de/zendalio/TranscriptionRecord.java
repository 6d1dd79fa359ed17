/*
 * Typed record over the fp_transcriptions table. Each getter and setter reads or writes the
 * matching TableField of the TranscriptionTable singleton through jOOQ's generic get and set. The
 * repository fills one of these for inserts and fetches rows into it. JSONB columns hold
 * serialized payloads that JsonbUtils converts. The dg_transcription column has no accessor here;
 * the repository clears it through the table field directly.
 */
package de.zendalio;

import org.jooq.JSONB;
import org.jooq.impl.TableRecordImpl;

/**
 * JOOQ record for transcription table
 */
public class TranscriptionRecord extends TableRecordImpl<TranscriptionRecord> {

    public TranscriptionRecord() {
        // Binds the record to the singleton table, so its fields are exactly
        // TRANSCRIPTIONS.fields() and the typed accessors below resolve against them.
        super(TranscriptionTable.TRANSCRIPTIONS);
    }

    public Integer getId() {
        // Null on a new record until the row is fetched. The column is an identity column, so
        // inserts leave it to the database.
        return get(TranscriptionTable.TRANSCRIPTIONS.id);
    }

    public void setId(Integer id) {
        set(TranscriptionTable.TRANSCRIPTIONS.id, id);
    }

    /**
     * Null for rows stored only by channel name and start time; findUnassigned selects exactly
     * those rows.
     */
    public Long getCallId() {
        return get(TranscriptionTable.TRANSCRIPTIONS.callId);
    }

    public void setCallId(Long callId) {
        set(TranscriptionTable.TRANSCRIPTIONS.callId, callId);
    }

    /**
     * May be null on legacy rows. Every repository query coalesces null to false, so such rows
     * count as normal calls.
     */
    public Boolean getIsVoicemail() {
        return get(TranscriptionTable.TRANSCRIPTIONS.isVoicemail);
    }

    public void setIsVoicemail(Boolean isVoicemail) {
        set(TranscriptionTable.TRANSCRIPTIONS.isVoicemail, isVoicemail);
    }

    public Long getRecordingStartTime() {
        return get(TranscriptionTable.TRANSCRIPTIONS.recordingStartTime);
    }

    public void setRecordingStartTime(Long recordingStartTime) {
        set(TranscriptionTable.TRANSCRIPTIONS.recordingStartTime, recordingStartTime);
    }

    public String getRecordingChannelName() {
        return get(TranscriptionTable.TRANSCRIPTIONS.recordingChannelName);
    }

    public void setRecordingChannelName(String recordingChannelName) {
        set(TranscriptionTable.TRANSCRIPTIONS.recordingChannelName, recordingChannelName);
    }



    public void setTranscriptionService(String transcriptionService) {
        set(TranscriptionTable.TRANSCRIPTIONS.transcriptionService, transcriptionService);
    }

    public String getTranscriptionService() {
        return get(TranscriptionTable.TRANSCRIPTIONS.transcriptionService);
    }


    /**
     * Returns the provider payload as stored, without deserializing it. The caller chooses the
     * target type.
     */
    public JSONB getRawTranscription() {
        return get(TranscriptionTable.TRANSCRIPTIONS.rawTranscription);
    }


    public void setRawTranscription(JSONB rawTranscription) {
        set(TranscriptionTable.TRANSCRIPTIONS.rawTranscription, rawTranscription);
    }

    /**
     * JSON of a BaseTranscription. Use JsonbUtils.fromJsonb to turn it into the object.
     */
    public JSONB getBaseTranscription() {
        return get(TranscriptionTable.TRANSCRIPTIONS.baseTranscription);
    }

    public void setBaseTranscription(JSONB baseTranscription) {
        set(TranscriptionTable.TRANSCRIPTIONS.baseTranscription, baseTranscription);
    }

    /**
     * Null until a summary is written, which is what findWithoutSummary tests for.
     */
    public JSONB getTranscriptionSummary() {
        return get(TranscriptionTable.TRANSCRIPTIONS.transcriptionSummary);
    }

    public void setTranscriptionSummary(JSONB transcriptionSummary) {
        set(TranscriptionTable.TRANSCRIPTIONS.transcriptionSummary, transcriptionSummary);
    }
}
