/*
 * Tests CdrRepository and CdrCallIdRepository against a local PostgreSQL test database, which the
 * tests also write to directly through jOOQ. Each test instance draws a random key and call id.
 * The schema is created before every test, and afterwards the rows carrying that key are deleted
 * from the module's table and from cdrdata, so runs sharing the database do not see each other's
 * rows. The tests cover the privacy upsert, the call id back-fill that takes a row off the pending
 * list, delta paging by update time, and the nearest-leg call id lookup.
 */
package de.zendalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vertico.starface.module.core.runtime.log.LogComponent;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import de.starface.db.jooq.generated.Tables;

import org.jooq.CloseableDSLContext;
import org.jooq.impl.DSL;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The module's own call table fp_cdr (privacy upsert keyed on the call key, call id back-fill) and the
 * call id of a call leg from the host's cdrdata.
 */
class CdrRepositoryTest {
    private final CdrRepository repository = new CdrRepository(new ModuleLogger("cdr-test", new LogComponent()));
    private final String key = "test-" + UUID.randomUUID();
    /**
     * Adds up to a billion from nanoTime to a high base so repeated runs rarely reuse an id.
     * callId + 1 serves as a second leg and as an id with no row, so both need to be free.
     */
    private final long callId = 9_000_000_000L + System.nanoTime() % 1_000_000_000L;

    @BeforeEach
    void createSchema() {
        repository.createSchema();
    }

    @AfterEach
    void deleteRow() {
        try (CloseableDSLContext db = DSL.using("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "")) {
            // startsWith also catches the suffixed keys key-1 to key-3 that the delta test
            // inserts.
            db.deleteFrom(CdrTable.TABLE).where(CdrTable.TABLE.callKey.startsWith(key)).execute();
            db.deleteFrom(Tables.CDRDATA).where(Tables.CDRDATA.CALLLEGUUID.eq(key)).execute();
        }
    }

    @Test
    void savePrivacyUpsertsOnTheCallKeyAndFindByCallKeyReadsIt() {
        // The participants go in as 12 then 7, and the read-back is compared to Set.of, so their
        // order does not matter.
        CallState first = repository.savePrivacy(key, true, 17, new LinkedHashSet<>(List.of(12, 7)), "SIP/12-0001", 5000).orElseThrow();

        CallState read = repository.findByCallKey(key).orElseThrow();
        assertEquals(List.of(true, 17, Set.of(12, 7), "SIP/12-0001", 5000L, first.getCreatedAt()),
                List.of(read.isPrivateCall(), read.getPrivateSetBy(), read.getParticipantAccountIds(),
                        read.getCorrelatorChannel(), read.getCorrelatorStart(), read.getCreatedAt()));

        // the flag is overwritten, participants, channel and start keep their first non-empty value
        CallState second = repository.savePrivacy(key, false, 12, Set.of(99), "SIP/99-0002", 6000).orElseThrow();
        // createdAt still equals the first save's value, so the second call updated the row in
        // place and did not replace it.
        assertEquals(List.of(false, 12, Set.of(12, 7), "SIP/12-0001", 5000L, first.getCreatedAt()),
                List.of(second.isPrivateCall(), second.getPrivateSetBy(), second.getParticipantAccountIds(),
                        second.getCorrelatorChannel(), second.getCorrelatorStart(), second.getCreatedAt()));
        // A blank key finds nothing and does not throw.
        assertTrue(repository.findByCallKey(" ").isEmpty());
    }

    @Test
    void backfilledCallIdFindsThePrivateCall() {
        // An empty channel and a zero start are enough to store the row, and with no call id it is
        // listed by findPending.
        repository.savePrivacy(key, true, 3, Set.of(3), "", 0);
        assertTrue(repository.findPending(1000).stream().anyMatch(s -> s.getCallKey().equals(key)));

        assertTrue(repository.backfillCallId(key, callId));
        assertEquals(key, repository.findByCallId(callId).orElseThrow().getCallKey());
        // callId + 1 has no row, so the result map holds only the back-filled call id.
        assertEquals(Set.of(callId), repository.findPrivateByCallIds(List.of(callId, callId + 1)).keySet());
        assertTrue(repository.findPending(1000).stream().noneMatch(s -> s.getCallKey().equals(key)));
    }

    @Test
    void aDeltaPageTakesEveryRowOfItsLastMillisecond() {
        // All three rows share one update time a day ahead. Paging from at - 1 with a page size of
        // 2 must still return all three, so a next page starting from at skips none of them.
        long at = System.currentTimeMillis() + 86_400_000L;
        try (CloseableDSLContext db = DSL.using("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "")) {
            for (int i = 1; i <= 3; i++) {
                db.insertInto(CdrTable.TABLE).set(CdrTable.TABLE.callKey, key + "-" + i).set(CdrTable.TABLE.updatedAt, at).execute();
            }
        }
        assertEquals(List.of(key + "-1", key + "-2", key + "-3"), repository.findChangedSince(at - 1, 2, CdrTable.TABLE.callKey.startsWith(key))
                .stream().map(CallState::getCallKey).sorted().toList());
    }

    @Test
    void callIdOfALegIsTheOneStartedNearestWithinTenMinutes() {
        CdrCallIdRepository callIds = new CdrCallIdRepository();
        // With no cdrdata leg for the key yet, the lookup gives null.
        assertEquals(null, callIds.findCallId(key, 0));
        try (CloseableDSLContext db = DSL.using("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "")) {
            for (long[] leg : new long[][] { { callId, 1_000_000 }, { callId + 1, 1_300_000 } }) {
                db.insertInto(Tables.CDRDATA).set(Tables.CDRDATA.CALLID, leg[0]).set(Tables.CDRDATA.CALLLEGUUID, key)
                        .set(Tables.CDRDATA.STARTTIME, leg[1]).execute();
            }
        }
        // The legs start at 1,000,000 and 1,300,000. From 1,200,000 they are 200,000 and 100,000
        // away, so the second leg wins. From 500,000 the first leg is nearer. From 1,900,001 the
        // nearest leg is 600,001 away, one more than ten minutes in milliseconds, so the result is
        // null.
        assertEquals(callId + 1, callIds.findCallId(key, 1_200_000));
        assertEquals(callId, callIds.findCallId(key, 500_000));
        assertEquals(null, callIds.findCallId(key, 1_900_001));
    }
}
