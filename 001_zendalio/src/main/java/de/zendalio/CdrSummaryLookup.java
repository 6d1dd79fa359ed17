/*
 * Runs read-only jOOQ queries on the CDRSUMMARY table, each inside the base class's withContext,
 * and maps rows into Cdrsummary objects or single columns. Account filtering differs by method.
 * findSortedByStartTime treats an empty id collection as all accounts, and
 * findModifiedSinceForAccount widens one account to its parents. The lookups by id or call id
 * filter by no account.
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

import org.jooq.SelectConditionStep;
import org.jooq.impl.DSL;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CdrSummaryLookup extends AbstractJooqRepository {

    @Autowired
    public CdrSummaryLookup() {
        super();
    }

    /**
     * fetchOneInto yields null when no row has this id and throws jOOQ's TooManyRowsException if
     * more than one row does.
     */
    public Long getCallId(long id) {
        return withContext(context -> context.select(Tables.CDRSUMMARY.CALLID)
                .from(Tables.CDRSUMMARY)
                .where(Tables.CDRSUMMARY.ID.eq(id))
                .fetchOneInto(Long.class));
    }


    /**
     * Finds a {@link Cdrsummary} by its ID.
     *
     * @param id The ID of the {@link Cdrsummary} to find.
     * @return The {@link Cdrsummary} if found, null otherwise.
     */
    public Cdrsummary findById(long id) {
        return withContext(context -> context.selectFrom(Tables.CDRSUMMARY)
                .where(Tables.CDRSUMMARY.ID.eq(id))
                .fetchOneInto(Cdrsummary.class));
    }


    /**
     * Retrieves a list of {@link Cdrsummary Cdrsummaries} sorted by start time.
     *
     * @param accountIds     The list of account IDs; an empty list matches all accounts.
     * @param toTime         The end time.
     * @param fromTime       The start time.
     * @param sortOrder      The sort order, "ASC" for ascending, anything else for descending.
     * @param offset         The offset for pagination.
     * @param limit          The limit for pagination.
     * @param includeDeleted Whether to include deleted records.
     * @return The list of {@link Cdrsummary Cdrsummaries}.
     */
    public List<Cdrsummary> findSortedByStartTime(Collection<Integer> accountIds, long toTime, long fromTime, String sortOrder, int offset, int limit, boolean includeDeleted) {
        // Chained left to right, the filter is ((account in ids OR size = 0) AND start time
        // BETWEEN AND deleted filter). BETWEEN includes both ends. Because toTime precedes
        // fromTime in the parameters, a fromTime above toTime matches no row.
        return withContext(context -> {
            // Build the query
            SelectConditionStep<?> selectConditionStep = context.select()
                    .from(Tables.CDRSUMMARY)
                    .where(Tables.CDRSUMMARY.CDRACCOUNTID.in(accountIds)
                            .or(DSL.val(accountIds.size()).eq(0))
                            .and(Tables.CDRSUMMARY.STARTTIME.between(fromTime, toTime))
                            .and(includeDeleted ? DSL.noCondition() : Tables.CDRSUMMARY.DELETED.eq(false))
                    );

            // The match ignores case, so "asc" also sorts ascending; a null sortOrder throws
            // NullPointerException before the query runs.
            if (sortOrder.equalsIgnoreCase("ASC")) {
                selectConditionStep.orderBy(Tables.CDRSUMMARY.STARTTIME.asc());
            } else {
                selectConditionStep.orderBy(Tables.CDRSUMMARY.STARTTIME.desc());
            }

            // The returned steps are discarded; the calls still apply because jOOQ's select
            // builder changes this query in place. An offset or limit of zero or below is simply
            // left out.
            if (offset > 0) {
                selectConditionStep.offset(offset);
            }

            if (limit >= 1) {
                selectConditionStep.limit(limit);
            }

            // Execute the query
            return selectConditionStep.fetchInto(Cdrsummary.class);
        });
    }

    public List<Cdrsummary> findModifiedSince(Collection<Integer> accountIds, long modifiedSince) {
        // The cutoff is a zone-less LocalDateTime in the JVM default zone, and a row matches when
        // either modification column is at or after it; deleted rows are not excluded.
        LocalDateTime since = Instant.ofEpochMilli(modifiedSince).atZone(ZoneId.systemDefault()).toLocalDateTime();
        return withContext(context -> context.select()
                .from(Tables.CDRSUMMARY)
                .where(Tables.CDRSUMMARY.CDRACCOUNTID.in(accountIds)
                        .and(
                                Tables.CDRSUMMARY.COMMENTMODIFIED.ge(since).or(Tables.CDRSUMMARY.CALLEDBACKMODIFIED.ge(since))
                        )
                )
                .fetchInto(Cdrsummary.class)
        );
    }

    /**
     * The filter groups as ((own account OR a parent of it in ACCOUNT2PARENT) AND modified since),
     * so rows booked on the parents are returned too.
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
     * One entry per matching row, so an account can repeat; an unknown call id gives an empty
     * list.
     */
    public List<Integer> getAccountIdsByCallId(long callId) {
        return withContext(context -> context.select(Tables.CDRSUMMARY.CDRACCOUNTID)
                .from(Tables.CDRSUMMARY)
                .where(Tables.CDRSUMMARY.CALLID.eq(callId))
                .fetchInto(Integer.class));
    }

    /**
     * Only SQL NULL counts as no comment; a row whose comment is an empty string is not returned.
     */
    public List<Long> findIdsWithoutComment(long callId) {
        return withContext(context -> context.select(Tables.CDRSUMMARY.ID)
                .from(Tables.CDRSUMMARY)
                .where(Tables.CDRSUMMARY.CALLID.eq(callId).and(Tables.CDRSUMMARY.COMMENT.isNull()))
                .fetchInto(Long.class));
    }

    /**
     * DISTINCT ON, a PostgreSQL construct, keeps one row per (call id, called account id,
     * incoming) group; limit 1 takes the group sorted first, and fetchOneInto gives null for a
     * call with no rows.
     */
    public Cdrsummary findFirstByCallId(Long callId) {
        return withContext(context -> context.select()
                .distinctOn(Tables.CDRSUMMARY.CALLID, Tables.CDRSUMMARY.CALLEDACCOUNTID, Tables.CDRSUMMARY.INCOMING)
                .from(Tables.CDRSUMMARY)
                .where(Tables.CDRSUMMARY.CALLID.eq(callId))
                .orderBy(Tables.CDRSUMMARY.CALLID, Tables.CDRSUMMARY.CALLEDACCOUNTID, Tables.CDRSUMMARY.INCOMING)
                .limit(1)
                .fetchOneInto(Cdrsummary.class)
        );
    }

    /**
     * Same grouping without the limit, so a call yields one row per distinct called account and
     * incoming flag, in that sort order.
     */
    public List<Cdrsummary> findAllByCallId(long callId) {
        return withContext(context -> context.select()
                .distinctOn(Tables.CDRSUMMARY.CALLID, Tables.CDRSUMMARY.CALLEDACCOUNTID, Tables.CDRSUMMARY.INCOMING)
                .from(Tables.CDRSUMMARY)
                .where(Tables.CDRSUMMARY.CALLID.eq(callId))
                .orderBy(Tables.CDRSUMMARY.CALLID, Tables.CDRSUMMARY.CALLEDACCOUNTID, Tables.CDRSUMMARY.INCOMING)
                .fetchInto(Cdrsummary.class)
        );
    }
}
