/*
 * Defines the fp_transcriptions table for jOOQ as a single shared instance whose public fields are
 * the columns. The record, the repository and the initializer all refer to these fields. The
 * initializer builds the table and adds missing columns from fields(), so a column declared here
 * is created in existing databases at the next initialization.
 */
package de.zendalio;

import org.jooq.JSONB;
import org.jooq.TableField;
import org.jooq.UniqueKey;
import org.jooq.impl.DSL;
import org.jooq.impl.Internal;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

/**
 * JOOQ table definition for transcriptions
 */
@SuppressWarnings("unchecked")
public class TranscriptionTable extends TableImpl<TranscriptionRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * Must be declared before PRIMARY_KEY. Static fields initialize in order, and PRIMARY_KEY
     * reads TRANSCRIPTIONS.
     */
    public static final TranscriptionTable TRANSCRIPTIONS = new TranscriptionTable();

    private TranscriptionTable() {
        // The private constructor keeps TRANSCRIPTIONS as the only instance. Column fields are
        // created as instance fields after this super call.
        super(DSL.name("fp_transcriptions"));
    }

    // Column definitions
    public final TableField<TranscriptionRecord, Integer> id =
            createField(DSL.name("id"), SQLDataType.INTEGER.identity(true), this, "");

    /**
     * Nullable. It stays null for rows inserted by channel name until a call is assigned.
     */
    public final TableField<TranscriptionRecord, Long> callId =
            createField(DSL.name("call_id"), SQLDataType.BIGINT, this, "");

    // Whether this transcription belongs to a voicemail. NULL/false = normal call, true = voicemail.
    public final TableField<TranscriptionRecord, Boolean> isVoicemail =
            createField(DSL.name("is_voicemail"), SQLDataType.BOOLEAN, this, "");

    /**
     * Together with callId or recordingChannelName, this forms the lookup key the repository's
     * upserts use.
     */
    public final TableField<TranscriptionRecord, Long> recordingStartTime =
            createField(DSL.name("recording_start_time"), SQLDataType.BIGINT, this, "");

    public final TableField<TranscriptionRecord, String> recordingChannelName =
            createField(DSL.name("recording_channel_name"), SQLDataType.VARCHAR, this, "");

    public final TableField<TranscriptionRecord, JSONB> baseTranscription =
            createField(DSL.name("base_transcription"), SQLDataType.JSONB, this, "");

    /**
     * Read by no query shown; the repository only resets it to null in clearTranscriptionData.
     */
    public final TableField<TranscriptionRecord, JSONB> dgTranscription =
            createField(DSL.name("dg_transcription"), SQLDataType.JSONB, this, "");

    public final TableField<TranscriptionRecord, String> transcriptionService =
            createField(DSL.name("transcription_service"), SQLDataType.VARCHAR, this, "");

    public final TableField<TranscriptionRecord, JSONB> rawTranscription =
        createField(DSL.name("raw_transcription"), SQLDataType.JSONB, this, "");

    public final TableField<TranscriptionRecord, JSONB> transcriptionSummary =
        createField(DSL.name("transcription_summary"), SQLDataType.JSONB, this, "");

    /**
     * Declares id as the primary key under the name pk_transcription. getPrimaryKey returns it to
     * jOOQ.
     */
    public static final UniqueKey<TranscriptionRecord> PRIMARY_KEY = Internal.createUniqueKey(
        TRANSCRIPTIONS,
        DSL.name("pk_transcription"),
        new TableField[] { TRANSCRIPTIONS.id }
    );

    @Override
    public UniqueKey<TranscriptionRecord> getPrimaryKey() {
        return PRIMARY_KEY;
    }
}
