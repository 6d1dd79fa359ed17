/*
 * Stand-in for the PBX host's persistor of the call-list rows (cdrsummary on the host database):
 * comments and called-back marks with author and time of change.
 */
package de.starface.db.api.persistors.cdrsummary;

import static de.starface.db.jooq.generated.Tables.CDRSUMMARY;

import de.starface.db.datasource.AbstractJooqRepository;

import java.time.LocalDateTime;
import java.util.Objects;
import java.util.Optional;

import org.jooq.Record2;

public class CdrSummaryPersistor extends AbstractJooqRepository {

    /**
     * Stores the comment ("" clears it). Returns the kind of change, or null when the row is
     * missing or the comment stays as it was.
     */
    public CommentStateChange setComment(long id, String author, String comment) {
        String stored = comment == null || comment.isEmpty() ? null : comment;
        return withContext(context -> {
            Record2<Long, String> row = context.select(CDRSUMMARY.ID, CDRSUMMARY.COMMENT).from(CDRSUMMARY)
                    .where(CDRSUMMARY.ID.eq(id)).fetchOne();
            String before = row == null || row.value2() == null || row.value2().isEmpty() ? null : row.value2();
            if (row == null || Objects.equals(before, stored)) {
                return null;
            }
            context.update(CDRSUMMARY)
                    .set(CDRSUMMARY.COMMENT, stored)
                    .set(CDRSUMMARY.COMMENTAUTHOR, author)
                    .set(CDRSUMMARY.COMMENTMODIFIED, LocalDateTime.now())
                    .where(CDRSUMMARY.ID.eq(id)).execute();
            return stored == null ? CommentStateChange.CLEARED : before == null ? CommentStateChange.CREATED : CommentStateChange.MODIFIED;
        });
    }

    /**
     * Sets or clears the called-back mark. Returns the kind of change (MODIFIED when set again by
     * someone), or null when the row is missing or an unset mark is cleared.
     */
    public CalledBackStateChange setCalledBack(long id, String author, boolean calledBack) {
        return withContext(context -> {
            Record2<Long, Boolean> row = context.select(CDRSUMMARY.ID, CDRSUMMARY.CALLEDBACK).from(CDRSUMMARY)
                    .where(CDRSUMMARY.ID.eq(id)).fetchOne();
            boolean before = row != null && Boolean.TRUE.equals(row.value2());
            if (row == null || (!before && !calledBack)) {
                return null;
            }
            context.update(CDRSUMMARY)
                    .set(CDRSUMMARY.CALLEDBACK, calledBack)
                    .set(CDRSUMMARY.CALLEDBACKAUTHOR, author)
                    .set(CDRSUMMARY.CALLEDBACKMODIFIED, LocalDateTime.now())
                    .where(CDRSUMMARY.ID.eq(id)).execute();
            return !calledBack ? CalledBackStateChange.CLEARED : before ? CalledBackStateChange.MODIFIED : CalledBackStateChange.CREATED;
        });
    }

    /** The account whose call list holds the row. */
    public Optional<Integer> getAccountId(long id) {
        return withContext(context -> context.select(CDRSUMMARY.CDRACCOUNTID).from(CDRSUMMARY)
                .where(CDRSUMMARY.ID.eq(id)).fetchOptional(CDRSUMMARY.CDRACCOUNTID));
    }
}
