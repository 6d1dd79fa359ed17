/*
 * Reads and writes fp_transcriptions rows through jOOQ. Each query runs in its own withContext
 * call from AbstractJooqRepository. A row is keyed either by recording start time plus channel
 * name, before the call is known, or by callId. Most lookups by callId also filter on isVoicemail,
 * because a call and its voicemail can share a callId. The clear and delete methods match on
 * callId alone. Payloads go in and out as JSONB through JsonbUtils.
 */
package de.zendalio;

import static de.zendalio.JsonbUtils.fromJsonb;
import static de.zendalio.JsonbUtils.toJsonb;

import de.starface.db.datasource.AbstractJooqRepository;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jooq.JSONB;
import org.jooq.impl.DSL;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Repository for transcription data access using JOOQ
 */
@Component
public class TranscriptionRepository extends AbstractJooqRepository {

    /**
     * Shorthand for the table singleton, so the query builders below read as column references.
     */
    private static final TranscriptionTable TRANSCRIPTIONS = TranscriptionTable.TRANSCRIPTIONS;

    private final ModuleLogger logger;

    @Autowired
    public TranscriptionRepository(ModuleLogger logger) {
        this.logger = logger;
    }

    public Optional<TranscriptionRecord> findByCallId(Long callId, boolean isVoicemail) {
        return Optional.ofNullable(
                withContext(context -> context
                        .selectFrom(TRANSCRIPTIONS)
                        .where(TRANSCRIPTIONS.callId.eq(callId))
                        // A call and its voicemail can share a callId, so the lookup is
                        // scoped by kind. Legacy rows without the flag (NULL) count as
                        // non-voicemail.
                        .and(DSL.coalesce(TRANSCRIPTIONS.isVoicemail, false).eq(isVoicemail))
                        .limit(1)
                        .fetchOneInto(TranscriptionRecord.class)));
    }

    /**
     * Returns rows that were stored by channel name and start time and have no callId yet. Once a
     * callId is set on the record, updateCallId writes it by primary key.
     */
    public List<TranscriptionRecord> findUnassigned() {
        return withContext(context -> context
                .selectFrom(TRANSCRIPTIONS)
                .where(TRANSCRIPTIONS.recordingChannelName.isNotNull())
                .and(TRANSCRIPTIONS.recordingStartTime.isNotNull())
                .and(TRANSCRIPTIONS.callId.isNull())
                .fetchInto(TranscriptionRecord.class));
    }

    /**
     * Matches on callId only, so voicemail and call rows are both returned, as long as they are
     * linked to a call and have no summary.
     */
    public List<TranscriptionRecord> findWithoutSummary() {
        return withContext(context -> context
                .selectFrom(TRANSCRIPTIONS)
                .where(TRANSCRIPTIONS.callId.isNotNull())
                .and(TRANSCRIPTIONS.transcriptionSummary.isNull())
                .fetchInto(TranscriptionRecord.class));
    }

    /**
     * Fetches only the base_transcription column rather than the whole row. A missing row and a
     * row with a null column both end in Optional.empty().
     */
    public Optional<BaseTranscription> findBaseTranscription(long callId, boolean isVoicemail) {
        return withContext(context -> {
            var jsonb = context
                    .select(TRANSCRIPTIONS.baseTranscription)
                    .from(TRANSCRIPTIONS)
                    .where(TRANSCRIPTIONS.callId.eq(callId))
                    .and(DSL.coalesce(TRANSCRIPTIONS.isVoicemail, false).eq(isVoicemail))
                    .limit(1)
                    .fetchOne(TRANSCRIPTIONS.baseTranscription);

            if (jsonb == null) return Optional.empty();

            // A JSON parse failure is logged and turned into an empty result, so callers cannot
            // tell it apart from a missing transcription. findSummary does not catch this way, so
            // a bad summary propagates as a RuntimeException.
            try {
                return Optional.ofNullable(fromJsonb(jsonb, BaseTranscription.class));
            } catch (Exception e) {
                logger.errorWithStack("Failed to deserialize BaseTranscription for callId: " + callId, e);
                return Optional.empty();
            }
        });
    }

    public Optional<TranscriptionSummary> findSummary(long callId, boolean isVoicemail) {
        return withContext(context -> {
            var record = context
                    .selectFrom(TRANSCRIPTIONS)
                    .where(TRANSCRIPTIONS.callId.eq(callId))
                    .and(DSL.coalesce(TRANSCRIPTIONS.isVoicemail, false).eq(isVoicemail))
                    .limit(1)
                    .fetchOneInto(TranscriptionRecord.class);

            if (record == null) {
                logger.debug("No transcription summary found for callId: " + callId);
                return Optional.empty();
            }

            // A row that exists but has no summary yields null from fromJsonb, which becomes
            // Optional.empty().
            return Optional.ofNullable(fromJsonb(record.getTranscriptionSummary(), TranscriptionSummary.class));
        });
    }

    /**
     * Batch lookup of transcription summaries for several calls. Returns a map keyed by
     * callId; callIds without a transcription summary are absent.
     */
    public Map<Long, TranscriptionSummary> findSummariesByCallIds(Collection<Long> callIds, boolean isVoicemail) {
        // Returns before querying when there are no ids, so jOOQ never builds an IN with an empty
        // list. Map.of() is immutable, whereas the non-empty path returns a mutable HashMap.
        if (callIds == null || callIds.isEmpty()) {
            return Map.of();
        }
        return withContext(context -> {
            var records = context
                    .selectFrom(TRANSCRIPTIONS)
                    .where(TRANSCRIPTIONS.callId.in(callIds))
                    // The call and its voicemail are separate rows even when they share a callId,
                    // so the summary lookup is scoped by kind too.
                    .and(DSL.coalesce(TRANSCRIPTIONS.isVoicemail, false).eq(isVoicemail))
                    .and(TRANSCRIPTIONS.transcriptionSummary.isNotNull())
                    .fetchInto(TranscriptionRecord.class);
            var summaries = new HashMap<Long, TranscriptionSummary>();
            for (TranscriptionRecord record : records) {
                // Guards the map key. A row only matches callId IN (...) with a non-null callId.
                if (record.getCallId() == null) continue;
                var summary = fromJsonb(record.getTranscriptionSummary(), TranscriptionSummary.class);
                if (summary != null) {
                    // If several rows share a callId and kind, the last one fetched wins. The
                    // fetch order is not specified.
                    summaries.put(record.getCallId(), summary);
                }
            }
            return summaries;
        });
    }

    /**
     * Matches on the primary key, so the record must carry the id it was fetched with. A record
     * built by hand with a null id matches no row.
     */
    public void updateCallId(TranscriptionRecord record) {
        withContext(context -> context
                .update(TRANSCRIPTIONS)
                .set(TRANSCRIPTIONS.callId, record.getCallId())
                .where(TRANSCRIPTIONS.id.eq(record.getId()))
                .execute());
    }

    /**
     * Stores a transcription before its call is known. callId stays null, so the row shows up in
     * findUnassigned until updateCallId links it.
     */
    public <T extends TranscriptionPayload> void insertWithChannelName(T result, String service, BaseTranscription base,
            long timestamp, String channelName, boolean isVoicemail) {
        var record = new TranscriptionRecord();
        // The flag is written explicitly, so new rows never rely on the NULL-means-call fallback.
        record.setIsVoicemail(isVoicemail);
        record.setRawTranscription(toJsonb(result));
        record.setTranscriptionService(service);
        record.setBaseTranscription(toJsonb(base));
        record.setRecordingStartTime(timestamp);
        record.setRecordingChannelName(channelName);

        // Only the fields set above are marked changed on the record, so the insert omits id and
        // leaves it to the identity column.
        withContext(context -> context
                .insertInto(TRANSCRIPTIONS)
                .set(record)
                .execute());
    }

    /**
     * Same as insertWithChannelName, except the row is linked to its call at once and carries no
     * channel name.
     */
    public <T extends TranscriptionPayload> void insertWithStartTime(T result, String service, BaseTranscription base,
            long timestamp, long callId, boolean isVoicemail) {
        var record = new TranscriptionRecord();
        record.setIsVoicemail(isVoicemail);
        record.setRawTranscription(toJsonb(result));
        record.setTranscriptionService(service);
        record.setBaseTranscription(toJsonb(base));
        record.setRecordingStartTime(timestamp);
        record.setCallId(callId);

        withContext(context -> context
                .insertInto(TRANSCRIPTIONS)
                .set(record)
                .execute());
    }

    /**
     * Updates every row of that callId and kind. It is a no-op when no such row exists; it does
     * not insert.
     */
    public void updateSummary(TranscriptionSummary summary, long callId, boolean isVoicemail) {
        withContext(context -> context
                .update(TRANSCRIPTIONS)
                .set(TRANSCRIPTIONS.transcriptionSummary, toJsonb(summary))
                .where(TRANSCRIPTIONS.callId.eq(callId))
                .and(DSL.coalesce(TRANSCRIPTIONS.isVoicemail, false).eq(isVoicemail))
                .execute());
    }

    /**
     * Reset the transcription artifacts of a call. Deletes neither the row nor its identity
     * (channel name / start time); only the derived fields are cleared.
     */
    public void clearTranscriptionData(long callId) {
        // Not filtered on isVoicemail, so it clears the call row and the voicemail row that share
        // the callId. transcriptionSummary is not touched.
        withContext(context -> context
                .update(TRANSCRIPTIONS)
                .set(TRANSCRIPTIONS.baseTranscription, (JSONB) null)
                .set(TRANSCRIPTIONS.rawTranscription, (JSONB) null)
                .set(TRANSCRIPTIONS.dgTranscription, (JSONB) null)
                .set(TRANSCRIPTIONS.transcriptionService, (String) null)
                .where(TRANSCRIPTIONS.callId.eq(callId))
                .execute());
    }

    /**
     * Drop only the summary of a call. The base transcription stays intact.
     */
    public void clearSummary(long callId) {
        // Like clearTranscriptionData, this affects both the call row and the voicemail row for
        // the callId.
        withContext(context -> context
                .update(TRANSCRIPTIONS)
                .set(TRANSCRIPTIONS.transcriptionSummary, (JSONB) null)
                .where(TRANSCRIPTIONS.callId.eq(callId))
                .execute());
    }

    /** Delete the transcription row for a call. */
    public void deleteByCallId(long callId) {
        // Removes rows of both kinds for the callId, because there is no isVoicemail filter.
        withContext(context -> context
                .deleteFrom(TRANSCRIPTIONS)
                .where(TRANSCRIPTIONS.callId.eq(callId))
                .execute());
    }

    /**
     * Replace a call's base transcription in place.
     */
    public void updateBaseTranscription(BaseTranscription base, long callId, boolean isVoicemail) {
        // Only the base JSON is replaced. The raw payload and service name keep their earlier
        // values.
        withContext(context -> context
                .update(TRANSCRIPTIONS)
                .set(TRANSCRIPTIONS.baseTranscription, toJsonb(base))
                .where(TRANSCRIPTIONS.callId.eq(callId))
                .and(DSL.coalesce(TRANSCRIPTIONS.isVoicemail, false).eq(isVoicemail))
                .execute());
    }

    /**
     * UPDATE an EXISTING row, found via the (recordingStartTime, callId) key. NOT upsert. See
     * {@link #upsertByStartTime} for the insert-or-update wrapper.
     */
    public <T extends TranscriptionPayload> void updateByStartTime(T result, String service, BaseTranscription base,
            long timestamp, long callId, boolean isVoicemail)
            throws SQLException {
        // When no row matches start time, callId and kind, execute returns 0 and nothing is
        // written or raised.
        withContext(context -> context
                .update(TRANSCRIPTIONS)
                .set(TRANSCRIPTIONS.rawTranscription, toJsonb(result))
                .set(TRANSCRIPTIONS.transcriptionService, service)
                .set(TRANSCRIPTIONS.baseTranscription, toJsonb(base))
                .where(TRANSCRIPTIONS.recordingStartTime.eq(timestamp))
                .and(TRANSCRIPTIONS.callId.eq(callId))
                .and(DSL.coalesce(TRANSCRIPTIONS.isVoicemail, false).eq(isVoicemail))
                .execute());
    }

    public <T extends TranscriptionPayload> void updateByChannelName(T result, String service, BaseTranscription base,
            long timestamp, String channelName, boolean isVoicemail)
            throws SQLException {
        // The same partial update as updateByStartTime, but keyed by start time and channel name
        // for rows that have no callId yet.
        withContext(context -> context
                .update(TRANSCRIPTIONS)
                .set(TRANSCRIPTIONS.rawTranscription, toJsonb(result))
                .set(TRANSCRIPTIONS.transcriptionService, service)
                .set(TRANSCRIPTIONS.baseTranscription, toJsonb(base))
                .where(TRANSCRIPTIONS.recordingStartTime.eq(timestamp))
                .and(TRANSCRIPTIONS.recordingChannelName.eq(channelName))
                .and(DSL.coalesce(TRANSCRIPTIONS.isVoicemail, false).eq(isVoicemail))
                .execute());
    }

    public <T extends TranscriptionPayload> void upsertByStartTime(T result, String service, BaseTranscription base,
            long timestamp, long callId, boolean isVoicemail)
            throws SQLException {
        // The existence check uses the same three-part key as updateByStartTime, so a found row is
        // the one the update will hit. The check and the following write run as separate
        // statements.
        boolean exists = withContext(context -> context.fetchExists(context
                .selectOne()
                .from(TRANSCRIPTIONS)
                .where(TRANSCRIPTIONS.recordingStartTime.eq(timestamp))
                .and(TRANSCRIPTIONS.callId.eq(callId))
                .and(DSL.coalesce(TRANSCRIPTIONS.isVoicemail, false).eq(isVoicemail))));

        if (exists) {
            updateByStartTime(result, service, base, timestamp, callId, isVoicemail);
        } else {
            // When there is no match, a new row is inserted with this callId. For example, a
            // second recording of the same call at a different timestamp gets its own row.
            insertWithStartTime(result, service, base, timestamp, callId, isVoicemail);
        }
    }

    public <T extends TranscriptionPayload> void upsertByChannelName(T result, String service, BaseTranscription base,
            long timestamp, String channelName, boolean isVoicemail)
            throws SQLException {
        // Mirrors upsertByStartTime, with channel name in place of callId, which fits rows stored
        // before the call is known.
        boolean exists = withContext(context -> context.fetchExists(context
                .selectOne()
                .from(TRANSCRIPTIONS)
                .where(TRANSCRIPTIONS.recordingStartTime.eq(timestamp))
                .and(TRANSCRIPTIONS.recordingChannelName.eq(channelName))
                .and(DSL.coalesce(TRANSCRIPTIONS.isVoicemail, false).eq(isVoicemail))));

        if (exists) {
            updateByChannelName(result, service, base, timestamp, channelName, isVoicemail);
        } else {
            insertWithChannelName(result, service, base, timestamp, channelName, isVoicemail);
        }
    }
}
