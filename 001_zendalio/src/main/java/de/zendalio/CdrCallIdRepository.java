/*
 * Looks up the call ID of a call record by its call-leg UUID near a given start time.
 */
package de.zendalio;

import de.starface.db.datasource.AbstractJooqRepository;
import de.starface.db.jooq.generated.Tables;

import org.jooq.impl.DSL;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CdrCallIdRepository extends AbstractJooqRepository {

    /**
     * 600,000 ms, ten minutes on either side of the given start time.
     */
    public static final long TIME_WINDOW_MS = 10 * 60 * 1000;

    @Autowired
    public CdrCallIdRepository() {
    }

    /**
     * With several matches in the window, the record whose start time is nearest wins; with none,
     * null is returned.
     */
    public Long findCallId(String uuid, long startTime) {
        return withContext(ctx -> ctx.select(Tables.CDRDATA.CALLID)
                .from(Tables.CDRDATA)
                .where(Tables.CDRDATA.STARTTIME.between(startTime - TIME_WINDOW_MS, startTime + TIME_WINDOW_MS))
                .and(Tables.CDRDATA.CALLLEGUUID.eq(uuid))
                .orderBy(DSL.abs(Tables.CDRDATA.STARTTIME.minus(startTime)))
                .limit(1)
                .fetchOneInto(Long.class)
        );
    }
}
