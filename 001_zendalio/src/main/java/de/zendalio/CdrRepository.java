/*
 * Stores per-call privacy state in the fp_cdr table, keyed by a text call key and linked later to
 * a numeric call id. createSchema prepares the table and its indexes, and the upsert in
 * savePrivacy targets call_key, which the unique index created there backs. Rows still lacking a
 * call id are listed by findPending, linked by backfillCallId or removed by purgeOrphans once old
 * enough; findChangedSince pages through rows by updated_at, and findPrivateByCallIds looks up
 * many calls at once. Rows become CallState through mapRecord, and the query methods log database
 * errors and return empty, false or zero instead of throwing.
 */
package de.zendalio;

import de.starface.db.datasource.AbstractJooqRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.impl.DSL;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Persistence for call identity and privacy state.
 */
@Component
public class CdrRepository extends AbstractJooqRepository {

    private final ModuleLogger logger;

    @Autowired
    public CdrRepository(ModuleLogger logger) {
        this.logger = logger;
    }

    public void createSchema() {
        withContext(context -> {
            try {
                // Idempotent create, then verify each column individually so we can log
                // and continue if any one ALTER statement fails on a given database.
                context.createTableIfNotExists(CdrTable.TABLE)
                        .columns(CdrTable.TABLE.fields())
                        .constraints(DSL.primaryKey(CdrTable.TABLE.id))
                        .execute();
                // createTableIfNotExists leaves an existing table as it is, so this pass is what
                // adds columns declared in CdrTable after the table was first created.
                for (Field<?> field : CdrTable.TABLE.fields()) {
                    try {
                        context.alterTable(CdrTable.TABLE)
                                .addColumnIfNotExists(field)
                                .execute();
                    } catch (Exception e) {
                        logger.warnWithStack("fp_cdr: failed to verify/add column " + field.getName(), e);
                    }
                }
                createIndexes(context);
                logger.debug("fp_cdr: schema verified");
            } catch (Exception e) {
                // Reached when the table create fails; the column checks and index creation are
                // then skipped.
                logger.errorWithStack("fp_cdr: failed to create table", e);
            }
        });
    }

    /**
     * Creates the indexes if they are missing; any error is logged and ignored.
     * {@code CREATE * IF NOT EXISTS} keeps this idempotent.
     */
    private void createIndexes(DSLContext context) {
        try {
            // The unique index backs the call_key conflict target of savePrivacy and keeps
            // findByCallKey to at most one row.
            context.execute("CREATE UNIQUE INDEX IF NOT EXISTS ux_fp_cdr_call_key ON fp_cdr (call_key)");
            context.execute("CREATE INDEX IF NOT EXISTS ix_fp_cdr_call_id ON fp_cdr (call_id)");
            context.execute("CREATE INDEX IF NOT EXISTS ix_fp_cdr_updated_at ON fp_cdr (updated_at)");
        } catch (Exception e) {
            logger.warnWithStack("fp_cdr: failed to verify indexes", e);
        }
    }

    public Optional<CallState> findByCallKey(String callKey) {
        // Null or blank keys return empty without touching the database.
        if (callKey == null || callKey.isBlank()) {
            return Optional.empty();
        }
        try {
            CallState state = withContext(context -> {
                org.jooq.Record record = context.select()
                        .from(CdrTable.TABLE)
                        .where(CdrTable.TABLE.callKey.eq(callKey))
                        .fetchAny();
                return record == null ? null : mapRecord(record);
            });
            return Optional.ofNullable(state);
        } catch (Exception e) {
            logger.errorWithStack("fp_cdr: read failed for callKey " + callKey, e);
            return Optional.empty();
        }
    }

    /**
     * call_id has only a plain index, so with several matching rows fetchAny returns any one of
     * them.
     */
    public Optional<CallState> findByCallId(long callId) {
        try {
            CallState state = withContext(context -> {
                org.jooq.Record record = context.select()
                        .from(CdrTable.TABLE)
                        .where(CdrTable.TABLE.callId.eq(callId))
                        .fetchAny();
                return record == null ? null : mapRecord(record);
            });
            return Optional.ofNullable(state);
        } catch (Exception e) {
            logger.errorWithStack("fp_cdr: read failed for callId " + callId, e);
            return Optional.empty();
        }
    }

    /**
     * Rows still without a call id, oldest created first. A limit of zero or less is treated as 1.
     * On a read failure the list collected so far is returned, empty if the query itself failed.
     */
    public List<CallState> findPending(int limit) {
        List<CallState> result = new ArrayList<>();
        try {
            withContext(context -> {
                for (org.jooq.Record record : context.select()
                        .from(CdrTable.TABLE)
                        .where(CdrTable.TABLE.callId.isNull())
                        .orderBy(CdrTable.TABLE.createdAt.asc())
                        .limit(Math.max(1, limit))
                        .fetch()) {
                    result.add(mapRecord(record));
                }
            });
        } catch (Exception e) {
            logger.errorWithStack("fp_cdr: read of pending rows failed", e);
        }
        return result;
    }

    /**
     * Also bumps updated_at so the linked row is returned again by findChangedSince. Returns true
     * only if at least one row matched; a blank key, a null count or an error gives false.
     */
    public boolean backfillCallId(String callKey, long callId) {
        if (callKey == null || callKey.isBlank()) {
            return false;
        }
        try {
            Integer updated = withContext(context -> context.update(CdrTable.TABLE)
                    .set(CdrTable.TABLE.callId, callId)
                    .set(CdrTable.TABLE.updatedAt, System.currentTimeMillis())
                    .where(CdrTable.TABLE.callKey.eq(callKey))
                    .execute());
            return updated != null && updated > 0;
        } catch (Exception e) {
            logger.errorWithStack("fp_cdr: call_id back-fill failed for callKey " + callKey, e);
            return false;
        }
    }

    /**
     * Deletes rows without a call id created more than maxAgeMs ago. Example: now 1,000,000 and
     * maxAgeMs 600,000 delete rows with created_at below 400,000. Returns the count, or 0 on
     * error.
     */
    public int purgeOrphans(long maxAgeMs) {
        try {
            Integer deleted = withContext(context -> context.deleteFrom(CdrTable.TABLE)
                    .where(CdrTable.TABLE.callId.isNull())
                    .and(CdrTable.TABLE.createdAt.lt(System.currentTimeMillis() - maxAgeMs))
                    .execute());
            return deleted == null ? 0 : deleted;
        } catch (Exception e) {
            logger.errorWithStack("fp_cdr: orphan purge failed", e);
            return 0;
        }
    }

    /**
     * Inserts a row for the call key or, on conflict, updates it: the private flag and
     * privateSetBy are always overwritten, while participants, channel and start are only filled
     * in when the stored value is null or empty (0 for the start). Null participants or channel
     * become empty strings. Returns the row as read back, empty for a blank key or a failed write.
     */
    public Optional<CallState> savePrivacy(String callKey, boolean privateCall, int privateSetBy,
                                           Set<Integer> participantAccountIds,
                                           String correlatorChannel, long correlatorStart) {
        if (callKey == null || callKey.isBlank()) {
            return Optional.empty();
        }
        long now = System.currentTimeMillis();
        String participants = joinIds(participantAccountIds);
        String channel = correlatorChannel == null ? "" : correlatorChannel;
        try {
            withContext(context -> context.insertInto(CdrTable.TABLE)
                    .set(CdrTable.TABLE.callKey, callKey)
                    .set(CdrTable.TABLE.privateCall, privateCall)
                    .set(CdrTable.TABLE.privateSetBy, privateSetBy)
                    .set(CdrTable.TABLE.participants, participants)
                    .set(CdrTable.TABLE.correlatorChannel, channel)
                    .set(CdrTable.TABLE.correlatorStart, correlatorStart)
                    .set(CdrTable.TABLE.createdAt, now)
                    .set(CdrTable.TABLE.updatedAt, now)
                    .onConflict(CdrTable.TABLE.callKey)
                    .doUpdate()
                    .set(CdrTable.TABLE.privateCall, privateCall)
                    .set(CdrTable.TABLE.privateSetBy, privateSetBy)
                    .set(CdrTable.TABLE.participants, coalesceString(CdrTable.TABLE.participants, participants))
                    .set(CdrTable.TABLE.correlatorChannel, coalesceString(CdrTable.TABLE.correlatorChannel, channel))
                    .set(CdrTable.TABLE.correlatorStart, coalesceLong(correlatorStart))
                    .set(CdrTable.TABLE.updatedAt, now)
                    .execute());
        } catch (Exception e) {
            logger.errorWithStack("fp_cdr: privacy write failed for callKey " + callKey, e);
            return Optional.empty();
        }
        // Reading back returns the merged stored values, which can differ from the arguments.
        return findByCallKey(callKey);
    }

    /**
     * Returns CDR rows changed strictly after the given {@code updated_at}
     * watermark. A page never ends inside one {@code updated_at} value: rows
     * sharing its last {@code updated_at} all come together, so a page can hold
     * more than {@code limit} rows.
     *
     * @param since strict lower bound on {@code updated_at} (epoch millis)
     * @param limit rows to return; rows sharing the last {@code updated_at} can exceed it
     * @return rows newer than the watermark, oldest first
     */
    public List<CallState> findChangedSince(long since, int limit, org.jooq.Condition... filters) {
        List<CallState> result = new ArrayList<>();
        // The bound is strict, so passing the last seen updated_at does not return that row again.
        // Other rows with the same millisecond came in the same page.
        org.jooq.Condition where = CdrTable.TABLE.updatedAt.gt(since);
        // Extra filters are ANDed to the watermark; a null array or null entries are skipped.
        if (filters != null) {
            for (org.jooq.Condition filter : filters) {
                if (filter != null) {
                    where = where.and(filter);
                }
            }
        }
        // A final copy is needed because the lambda cannot capture the reassigned where.
        final org.jooq.Condition matcher = where;
        try {
            withContext(context -> {
                // The updated_at of the limit-th row ends the page, with every row sharing it.
                Long last = context.select(CdrTable.TABLE.updatedAt)
                        .from(CdrTable.TABLE)
                        .where(matcher)
                        .orderBy(CdrTable.TABLE.updatedAt.asc())
                        .offset(Math.max(1, limit) - 1)
                        .limit(1)
                        .fetchOne(CdrTable.TABLE.updatedAt);
                // Example: limit 3 and matching updated_at 10, 20, 20, 20, 30: offset 2 finds 20,
                // so 10, 20, 20, 20 come back, four rows. With fewer than limit matches last is
                // null and all matches are returned; a limit below 1 acts as 1.
                for (org.jooq.Record record : context.select()
                        .from(CdrTable.TABLE)
                        .where(last == null ? matcher : matcher.and(CdrTable.TABLE.updatedAt.le(last)))
                        .orderBy(CdrTable.TABLE.updatedAt.asc())
                        .fetch()) {
                    result.add(mapRecord(record));
                }
            });
        } catch (Exception e) {
            logger.errorWithStack("fp_cdr: delta read failed", e);
        }
        return result;
    }

    /**
     * Returns the private rows among the given call ids, keyed by call id; non-private or unknown
     * ids are absent. Null or empty input, or input holding only nulls, runs no query.
     */
    public Map<Long, CallState> findPrivateByCallIds(Collection<Long> callIds) {
        Map<Long, CallState> result = new HashMap<>();
        if (callIds == null || callIds.isEmpty()) {
            return result;
        }
        // The set drops duplicate ids and, after remove, null ids before they go into the IN list.
        Set<Long> ids = new LinkedHashSet<>(callIds);
        ids.remove(null);
        if (ids.isEmpty()) {
            return result;
        }
        try {
            withContext(context -> {
                for (org.jooq.Record record : context.select()
                        .from(CdrTable.TABLE)
                        .where(CdrTable.TABLE.privateCall.isTrue())
                        .and(CdrTable.TABLE.callId.in(ids))
                        .fetch()) {
                    CallState state = mapRecord(record);
                    if (state.getCallId() != null) {
                        // If several private rows share a call id, the last one fetched wins.
                        result.put(state.getCallId(), state);
                    }
                }
            });
        } catch (Exception e) {
            logger.errorWithStack("fp_cdr: bulk privacy read failed for " + ids.size() + " call ids", e);
        }
        return result;
    }

    /**
     * Keeps the stored value unless it is null or empty. Example: stored "" and value "5,7" give
     * "5,7"; stored "3" stays "3".
     */
    private static Field<String> coalesceString(Field<String> column, String value) {
        return DSL.when(column.isNull().or(column.eq("")), DSL.val(value)).otherwise(column);
    }

    /**
     * Same rule, for correlator_start only, with 0 counting as empty.
     */
    private static Field<Long> coalesceLong(long value) {
        return DSL.when(CdrTable.TABLE.correlatorStart.isNull().or(CdrTable.TABLE.correlatorStart.eq(0L)),
                DSL.val(value)).otherwise(CdrTable.TABLE.correlatorStart);
    }

    /**
     * Null numeric columns become 0, a null private flag false and empty participants an empty
     * set; call id and channel are copied as stored and may be null.
     */
    private static CallState mapRecord(org.jooq.Record record) {
        CallState state = new CallState();
        state.setCallKey(record.get(CdrTable.TABLE.callKey));
        state.setCallId(record.get(CdrTable.TABLE.callId));
        state.setCorrelatorChannel(record.get(CdrTable.TABLE.correlatorChannel));
        Long correlatorStart = record.get(CdrTable.TABLE.correlatorStart);
        state.setCorrelatorStart(correlatorStart == null ? 0L : correlatorStart);
        state.setParticipantAccountIds(splitIds(record.get(CdrTable.TABLE.participants)));
        Long createdAt = record.get(CdrTable.TABLE.createdAt);
        state.setCreatedAt(createdAt == null ? 0L : createdAt);
        Long updatedAt = record.get(CdrTable.TABLE.updatedAt);
        state.setUpdatedAt(updatedAt == null ? 0L : updatedAt);
        state.setPrivateCall(Boolean.TRUE.equals(record.get(CdrTable.TABLE.privateCall)));
        Integer privateSetBy = record.get(CdrTable.TABLE.privateSetBy);
        state.setPrivateSetBy(privateSetBy == null ? 0 : privateSetBy);
        return state;
    }

    /**
     * Comma-joins ids in set order, skipping nulls: {5, null, 7} gives "5,7"; null or empty input
     * gives "".
     */
    private static String joinIds(Set<Integer> ids) {
        if (ids == null || ids.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (Integer id : ids) {
            if (id == null) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(id);
        }
        return builder.toString();
    }

    /**
     * Inverse of joinIds that tolerates spaces and drops empty or non-numeric parts: " 5, ,x,7,5"
     * gives {5, 7}, keeping first-seen order without duplicates.
     */
    private static Set<Integer> splitIds(String list) {
        Set<Integer> ids = new LinkedHashSet<>();
        if (list == null || list.isBlank()) {
            return ids;
        }
        for (String part : list.split(",")) {
            String trimmed = part.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            try {
                ids.add(Integer.valueOf(trimmed));
            } catch (NumberFormatException ignored) {
            }
        }
        return ids;
    }
}
