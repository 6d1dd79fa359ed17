/*
 * Runs jOOQ queries on the CDRSUMMARY table, each inside the base class's withContext, and scopes
 * most reads by ANDing their filters with accountCondition. getAccountIdsByCallId,
 * findModifiedSinceForAccount, markDeleted and both counts take no id collection and are not
 * scoped that way. markDeleted is the only write: it sets the deleted flag on one row, which the
 * includeDeleted switches and findDeletedIds then observe. Paging comes in two forms: offset-based
 * on start or result time, and keyset-based on ascending id.
 */
package de.zendalio;

import de.starface.db.datasource.AbstractJooqRepository;
import de.starface.db.jooq.generated.Tables;
import de.starface.db.jooq.generated.tables.pojos.Cdrsummary;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collection;
import java.util.List;

import org.jooq.Condition;
import org.jooq.SelectConditionStep;
import org.jooq.impl.DSL;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Same queries as CdrSummaryLookup, but account scoping goes through accountCondition. There, a
 * null or empty id collection matches nothing.
 */
@Component
public class CdrSummaryRepository extends AbstractJooqRepository {

    @Autowired
    public CdrSummaryRepository() {
        super();
    }

    /**
     * Finds a CDR summary by ID if it belongs to one of the specified accounts.
     *
     * @param accountIds Collection of allowed account IDs
     * @param id         CDR summary ID
     * @return CDR summary or null if not found or not allowed
     */
    public Cdrsummary findByIdForAccounts(Collection<Integer> accountIds, long id) {
        // Returns null both when the id is missing and when it belongs to another account, so
        // callers cannot tell the two apart. With an empty collection, null is returned.
        return withContext(context -> context.selectFrom(Tables.CDRSUMMARY)
                .where(accountCondition(accountIds).and(Tables.CDRSUMMARY.ID.eq(id)))
                .fetchOneInto(Cdrsummary.class));
    }

    /**
     * Retrieves CDR summaries sorted by start time for accounts.
     */
    public List<Cdrsummary> findSortedByStartTime(Collection<Integer> accountIds, long toTime, long fromTime, String sortOrder, int offset, int limit, boolean includeDeleted) {
        // The filter is accountCondition AND start time BETWEEN fromTime and toTime, both ends
        // included, AND the deleted filter. toTime precedes fromTime in the parameters, and a
        // fromTime above toTime matches no row.
        return withContext(context -> {
            SelectConditionStep<?> selectConditionStep = context.select()
                    .from(Tables.CDRSUMMARY)
                    .where(accountCondition(accountIds)
                            .and(Tables.CDRSUMMARY.STARTTIME.between(fromTime, toTime))
                            .and(includeDeleted ? DSL.noCondition() : Tables.CDRSUMMARY.DELETED.eq(false))
                    );

            // Case is ignored, so "asc" sorts ascending and any other value descending; a null
            // sortOrder throws NullPointerException.
            if (sortOrder.equalsIgnoreCase("ASC")) {
                selectConditionStep.orderBy(Tables.CDRSUMMARY.STARTTIME.asc());
            } else {
                selectConditionStep.orderBy(Tables.CDRSUMMARY.STARTTIME.desc());
            }

            // The returned steps are discarded; the calls apply because jOOQ's select builder
            // changes this query in place, and offsets or limits of zero or below are left out.
            if (offset > 0) {
                selectConditionStep.offset(offset);
            }

            if (limit >= 1) {
                selectConditionStep.limit(limit);
            }

            return selectConditionStep.fetchInto(Cdrsummary.class);
        });
    }

    /**
     * Retrieves CDR summaries page by ID for accounts.
     */
    public List<Cdrsummary> findPageByIdAndStartTimeRange(Collection<Integer> accountIds, Long afterId, Long beforeId, Long afterStartTime, Long beforeStartTime, int limit, boolean includeDeleted) {
        // Keyset paging: every bound is exclusive, and a null bound drops its filter. With
        // ascending id order, passing a page's last id as afterId continues from it. For example,
        // a page ending at id 40 with limit 20 is followed by up to 20 rows with ids above 40. A
        // limit of zero or below returns all matches.
        return withContext(context -> {
            SelectConditionStep<?> selectConditionStep = context.select()
                    .from(Tables.CDRSUMMARY)
                    .where(accountCondition(accountIds)
                            .and(afterId != null ? Tables.CDRSUMMARY.ID.greaterThan(afterId) : DSL.noCondition())
                            .and(beforeId != null ? Tables.CDRSUMMARY.ID.lessThan(beforeId) : DSL.noCondition())
                            .and(afterStartTime != null ? Tables.CDRSUMMARY.STARTTIME.greaterThan(afterStartTime) : DSL.noCondition())
                            .and(beforeStartTime != null ? Tables.CDRSUMMARY.STARTTIME.lessThan(beforeStartTime) : DSL.noCondition())
                            .and(includeDeleted ? DSL.noCondition() : Tables.CDRSUMMARY.DELETED.eq(false))
                    );
            selectConditionStep.orderBy(Tables.CDRSUMMARY.ID.asc());
            if (limit >= 1) {
                selectConditionStep.limit(limit);
            }

            return selectConditionStep.fetchInto(Cdrsummary.class);
        });
    }

    /**
     * Loads CDR summaries by call ID for an account.
     */
    public List<Cdrsummary> findByCallId(Collection<Integer> accountIds, long callId) {
        // Returns every matching row of the call in id order, without the DISTINCT ON grouping
        // that findAllByCallId applies; an empty collection gives an empty list.
        return withContext(context -> context.select()
                .from(Tables.CDRSUMMARY)
                .where(accountCondition(accountIds).and(Tables.CDRSUMMARY.CALLID.eq(callId)))
                .orderBy(Tables.CDRSUMMARY.ID.asc())
                .fetchInto(Cdrsummary.class));
    }

    /**
     * Loads CDR summaries sorted by call result time for an account.
     */
    public List<Cdrsummary> findSortedByCallResultTime(Collection<Integer> accountIds, long toTime, long fromTime, String sortOrder, int offset, int limit, boolean includeDeleted) {
        // Same shape as findSortedByStartTime, but rows are ranged, inclusive at both ends, and
        // sorted by CALLRESULTTIME instead of STARTTIME.
        return withContext(context -> {
            SelectConditionStep<?> selectConditionStep = context.select()
                    .from(Tables.CDRSUMMARY)
                    .where(accountCondition(accountIds)
                            .and(Tables.CDRSUMMARY.CALLRESULTTIME.between(fromTime, toTime))
                            .and(includeDeleted ? DSL.noCondition() : Tables.CDRSUMMARY.DELETED.eq(false))
                    );

            if (sortOrder.equalsIgnoreCase("ASC")) {
                selectConditionStep.orderBy(Tables.CDRSUMMARY.CALLRESULTTIME.asc());
            } else {
                selectConditionStep.orderBy(Tables.CDRSUMMARY.CALLRESULTTIME.desc());
            }

            if (offset > 0) {
                selectConditionStep.offset(offset);
            }

            if (limit >= 1) {
                selectConditionStep.limit(limit);
            }

            return selectConditionStep.fetchInto(Cdrsummary.class);
        });
    }

    public List<Cdrsummary> findModifiedSince(Collection<Integer> accountIds, long modifiedSince) {
        // The cutoff is computed in the JVM default zone, and ge includes it. An empty collection
        // matches nothing here.
        LocalDateTime since = Instant.ofEpochMilli(modifiedSince).atZone(ZoneId.systemDefault()).toLocalDateTime();
        // Deleted rows are not excluded, and a null in one modification column just leaves that
        // side of the OR unmatched.
        return withContext(context -> context.select()
                .from(Tables.CDRSUMMARY)
                .where(accountCondition(accountIds)
                        .and(
                                Tables.CDRSUMMARY.COMMENTMODIFIED.ge(since).or(Tables.CDRSUMMARY.CALLEDBACKMODIFIED.ge(since))
                        )
                )
                .fetchInto(Cdrsummary.class)
        );
    }

    /**
     * Not scoped by accountCondition: the filter groups as ((own account OR a parent of it in
     * ACCOUNT2PARENT) AND modified since). The result therefore also includes rows booked on the
     * parent accounts, deleted ones included.
     */
    public List<Cdrsummary> findModifiedSinceForAccount(int accountId, long modifiedSince) {
        LocalDateTime since = Instant.ofEpochMilli(modifiedSince).atZone(ZoneId.systemDefault()).toLocalDateTime();
        return withContext(context -> context.select()
                .from(Tables.CDRSUMMARY)
                .where(Tables.CDRSUMMARY.CDRACCOUNTID.eq(accountId)
                        .or(Tables.CDRSUMMARY.CDRACCOUNTID.in(context.select(Tables.ACCOUNT2PARENT.PARENTID)
                                .from(Tables.ACCOUNT2PARENT)
                                .where(Tables.ACCOUNT2PARENT.ACCOUNTID.eq(accountId))))
                        .and(
                                Tables.CDRSUMMARY.COMMENTMODIFIED.ge(since).or(Tables.CDRSUMMARY.CALLEDBACKMODIFIED.ge(since))
                        )
                )
                .fetchInto(Cdrsummary.class)
        );
    }

    /**
     * Unscoped: returns the account id of every row of the call, one entry per row, so an account
     * can repeat; an unknown call id gives an empty list.
     */
    public List<Integer> getAccountIdsByCallId(long callId) {
        return withContext(context -> context.select(Tables.CDRSUMMARY.CDRACCOUNTID)
                .from(Tables.CDRSUMMARY)
                .where(Tables.CDRSUMMARY.CALLID.eq(callId))
                .fetchInto(Integer.class));
    }

    /**
     * Finds CDR summary IDs without a comment on a call for an account.
     */
    public List<Long> findIdsWithoutComment(Collection<Integer> accountIds, long callId) {
        // Only SQL NULL comments count; a row whose comment is an empty string is not returned.
        return withContext(context -> context.select(Tables.CDRSUMMARY.ID)
                .from(Tables.CDRSUMMARY)
                .where(accountCondition(accountIds).and(Tables.CDRSUMMARY.CALLID.eq(callId)).and(Tables.CDRSUMMARY.COMMENT.isNull()))
                .fetchInto(Long.class));
    }

    /**
     * Finds the first distinct CDR summary for a call for an account.
     */
    public Cdrsummary findFirstByCallId(Collection<Integer> accountIds, Long callId) {
        // DISTINCT ON, a PostgreSQL construct, keeps one row per (call id, called account id,
        // incoming) group; limit 1 returns the group sorted first, or null when no permitted row
        // exists.
        return withContext(context -> context.select()
                .distinctOn(Tables.CDRSUMMARY.CALLID, Tables.CDRSUMMARY.CALLEDACCOUNTID, Tables.CDRSUMMARY.INCOMING)
                .from(Tables.CDRSUMMARY)
                .where(accountCondition(accountIds).and(Tables.CDRSUMMARY.CALLID.eq(callId)))
                .orderBy(Tables.CDRSUMMARY.CALLID, Tables.CDRSUMMARY.CALLEDACCOUNTID, Tables.CDRSUMMARY.INCOMING)
                .limit(1)
                .fetchOneInto(Cdrsummary.class)
        );
    }

    /**
     * Same grouping without the limit: one row per distinct called account and incoming flag
     * within the call. It takes a List where its siblings accept any Collection.
     */
    public List<Cdrsummary> findAllByCallId(List<Integer> accountIds, long callId) {
        return withContext(context -> context.select()
                .distinctOn(Tables.CDRSUMMARY.CALLID, Tables.CDRSUMMARY.CALLEDACCOUNTID, Tables.CDRSUMMARY.INCOMING)
                .from(Tables.CDRSUMMARY)
                .where(accountCondition(accountIds).and(Tables.CDRSUMMARY.CALLID.eq(callId)))
                .orderBy(Tables.CDRSUMMARY.CALLID, Tables.CDRSUMMARY.CALLEDACCOUNTID, Tables.CDRSUMMARY.INCOMING)
                .fetchInto(Cdrsummary.class)
        );
    }

    /**
     * Returns only rows whose DELETED flag is set. An empty list matches nothing.
     */
    public List<Long> findDeletedIds(List<Integer> accountIds) {
        return withContext(context -> context.select(Tables.CDRSUMMARY.ID)
                .from(Tables.CDRSUMMARY)
                .where(accountCondition(accountIds).and(Tables.CDRSUMMARY.DELETED.eq(true)))
                .fetchInto(Long.class));
    }

    /**
     * Soft delete by primary key without account scoping: the row is loaded, its flag is set and
     * it is stored as an update. An unknown id does nothing and reports nothing, and an already
     * deleted row stays deleted.
     */
    public void markDeleted(long id) {
        withContext((org.jooq.DSLContext context) -> context.fetchOptional(Tables.CDRSUMMARY, Tables.CDRSUMMARY.ID.eq(id))
                .ifPresent(record -> {
                    record.setDeleted(true);
                    record.store();
                }));
    }

    /**
     * Counts every row, across all accounts and including deleted ones.
     */
    public int countAll() {
        return withContext(context -> context.fetchCount(Tables.CDRSUMMARY));
    }

    /**
     * Counts rows with STARTTIME at or after since, across all accounts and including deleted
     * ones.
     */
    public int countStartedSince(long since) {
        return withContext(context -> context.fetchCount(Tables.CDRSUMMARY, Tables.CDRSUMMARY.STARTTIME.greaterOrEqual(since)));
    }

    /**
     * Null or empty means no account is allowed, so no row matches.
     */
    private Condition accountCondition(Collection<Integer> accountIds) {
        // falseCondition makes every query ANDed with it return nothing, so, for example,
        // findByCallId with an empty list yields an empty list for any call id.
        if (accountIds == null || accountIds.isEmpty()) {
            return DSL.falseCondition();
        }
        return Tables.CDRSUMMARY.CDRACCOUNTID.in(accountIds);
    }
}
