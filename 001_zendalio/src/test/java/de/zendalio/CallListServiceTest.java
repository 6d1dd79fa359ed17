/*
 * Tests CallListService against real CDRSUMMARY rows in a local PostgreSQL database written
 * through jOOQ, with users kept in an in-memory HostDirectory and CDR updates recorded by the
 * host's CdrHandler. Before each test, four rows are inserted under random ids in a high range,
 * and afterwards that id range is deleted, so runs do not collide with each other or with existing
 * data. The tests read pages and derived durations, publish comment and called-back changes, soft
 * delete with a CallCdrDeletedEvent on the EventBus, and query through CdrSummaryLookup directly.
 */
package de.zendalio;

import static de.starface.db.jooq.generated.Tables.CDRSUMMARY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.starface.bo.CallListBusinessObject;
import de.starface.bo.GroupBusinessObject;
import de.starface.bo.UserBusinessObject;
import de.starface.bo.callhandling.CallService;
import de.starface.bo.callhandling.GlobalLineConfiguration;
import de.starface.bo.events.CallCdrDeletedEvent;
import de.starface.db.api.persistors.cdrsummary.CdrSummaryPersistor;
import de.starface.db.api.persistors.person.PersonPersistor;
import de.starface.db.jooq.generated.tables.pojos.Cdrsummary;
import de.starface.integration.uci.java.v30.values.CdrUpdateType;
import de.vertico.starface.module.core.runtime.log.LogComponent;
import de.vertico.starface.persistence.connector.HostDirectory;
import de.vertico.starface.persistence.connector.cdr.CdrHandler;
import de.vertico.starface.persistence.databean.core.ExtendedUserData;

import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
import org.jooq.CloseableDSLContext;
import org.jooq.impl.DSL;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The call list on the host's CDR tables (PostgreSQL): pages, comments and called-back marks
 * published to the host's CdrHandler, soft delete with the host event.
 */
class CallListServiceTest {
    private final HostDirectory directory = new HostDirectory();
    private final CdrHandler cdrHandler = new CdrHandler();
    private final ModuleLogger logger = new ModuleLogger("calllist-test", new LogComponent());
    private final CdrSummaryPersistor persistor = new CdrSummaryPersistor();
    private final PersonPersistor personPersistor = new PersonPersistor(directory);
    /**
     * Wired by hand from host components; the same persistor and person persistor serve both the
     * business object and the service.
     */
    private final CallListService service = new CallListService(new CallListBusinessObject(persistor, personPersistor),
            new CallEntryEnricher(new CallService(new GlobalLineConfiguration("0")), new GroupBusinessObject(directory),
                    new UserBusinessObject(directory)),
            cdrHandler, new CdrSummaryRepository(), new CallEntryMapper(), persistor, logger, personPersistor,
            new EventDispatcher(logger));

    private final ThreadLocalRandom random = ThreadLocalRandom.current();
    /**
     * Ids start at 9,000,000,000 plus a random multiple of ten, so id ends in 0 and id+1 to id+9
     * are free; deleteRows removes exactly that range.
     */
    private final long id = 9_000_000_000L + random.nextLong(1_000_000_000L) * 10;
    private final long call = 9_000_000_000L + random.nextLong(1_000_000_000L) * 10;
    /**
     * A random account in 500000 to 899999; the next two accounts are the called user and the
     * owner of the other list.
     */
    private final int jane = 500_000 + random.nextInt(400_000);
    private final int bob = jane + 1;
    private final int other = jane + 2;
    private CloseableDSLContext db;

    @BeforeEach
    void insertRows() {
        user(jane, "Jane", "Doe");
        user(bob, "Bob", "Jones");
        service.countCallListEntries(); // the host lays its CDR tables down on first use
        db = DSL.using("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
        // incoming from an external caller, answered: start 1000, ringing 3000, link 8000, result 68000
        row(id + 1, call + 1, jane, 0, "0721555", "Ext Caller", jane, "1001", 1000, 3000, 8000, 68000, true, true, false, null);
        // outgoing to Bob, not answered, left a voicemail; neither ringing nor link time
        row(id + 2, call + 2, jane, jane, "1001", "", bob, "1002", 2000, 0, 0, 9000, false, false, true, null);
        // the same call in the other account's list, already commented
        row(id + 3, call + 2, other, jane, "1001", "", bob, "1002", 2000, 0, 0, 9000, true, false, false, "keep");
        // a row no account holds
        row(id + 4, call + 4, null, 0, "1", "", 0, "2", 3000, 0, 0, 4000, true, false, false, null);
    }

    @AfterEach
    void deleteRows() {
        // Deletes by id range, so soft-deleted rows, which still exist, are removed as well.
        db.deleteFrom(CDRSUMMARY).where(CDRSUMMARY.ID.between(id, id + 9)).execute();
        db.close();
    }

    @Test
    void readsCallListPagesWithDurationsAndNames() {
        // For this account's list, limit 10, skip 0, ascending, start times 0 to 100000; the other
        // account's row and the row with no account are left out, leaving id+1 and id+2.
        List<CallListEntry> page = service.findCallEntriesForAccount(jane, 10, 0, "asc", 0, 100_000, false);
        assertEquals(List.of(id + 1, id + 2), page.stream().map(e -> e.id).toList());

        CallListEntry answered = page.get(0);
        // From start 1000, ringing 3000, link 8000, result 68000: announcement 3000-1000=2000,
        // ringing 8000-3000=5000, waiting 8000-1000=7000, talk 68000-8000=60000, call
        // 68000-1000=67000.
        assertEquals(List.of(2000L, 5000L, 7000L, 60000L, 67000L), List.of(answered.announcementDuration,
                answered.ringingDuration, answered.waitingDuration, answered.talkDuration, answered.callDuration));
        // The caller number comes back as 00721555 for the stored 0721555; userId is the account
        // as text, and voicemailId is empty because the row has no voicemail.
        assertEquals(List.of("INBOUND", "ANSWERED", "Ext Caller", "00721555", String.valueOf(jane), ""),
                List.of(answered.direction, answered.result, answered.callDescription, answered.callerNumber,
                        answered.userId, answered.voicemailId));

        // Start 2000 and result 9000 give 7000 for both announcement and the whole call.
        CallListEntry missed = page.get(1);
        // no ringing and no link time: the whole call counts as announcement
        assertEquals(List.of(7000L, 0L, 0L, 7000L), List.of(missed.announcementDuration, missed.ringingDuration,
                missed.talkDuration, missed.callDuration));
        // The description is the called user's name as "family name, first name", and the
        // voicemail id is the call id as text because the row has a voicemail.
        assertEquals(List.of("OUTBOUND", "MISSED", "Jones, Bob", String.valueOf(call + 2)),
                List.of(missed.direction, missed.result, missed.callDescription, missed.voicemailId));

        // limit and skip, start and result time bounds, one call's entry, counts and keyset pages
        assertEquals(List.of(id + 2), service.findCallEntriesForAccount(jane, 1, 1, "asc", 0, 100_000, false).stream().map(e -> e.id).toList());
        // The start-time window 1500 to 2500 keeps only the row starting at 2000.
        assertEquals(List.of(id + 2), service.findCallEntriesForAccount(jane, 10, 0, "asc", 1500, 2500, false).stream().map(e -> e.id).toList());
        assertEquals(List.of(id + 1), service.findCallEntriesForAccountFiltered(jane, 1, 0, "desc", 0, 100_000, false).stream().map(e -> e.id).toList());
        assertEquals(id + 1, service.findCallEntry(List.of(jane), call + 1).id);
        // Counts the rows of every account: id+2 and id+3 both belong to call+2.
        assertEquals(2, service.countByCallId(call + 2));
        assertEquals(List.of(id + 2), service.findCallEntriesByCallId(List.of(jane), call + 2).stream().map(e -> e.id).toList());
        // With id+1 as the key, the page holds only the row after it, id+2.
        assertEquals(List.of(id + 2), service.findCdrSummaryPage(List.of(jane), id + 1, null, null, 10L, 0, false).stream().map(s -> s.getId()).toList());
    }

    @Test
    void commentsAndCalledBackMarksArePublishedToTheHost() throws Exception {
        // The payload below shows the surrounding spaces trimmed; the null on the next line clears
        // the comment again.
        service.setCommentAndPublish(jane, id + 1, "  Call back on Friday  ");
        service.setCommentAndPublish(jane, id + 1, null);
        // Account 0 is passed here, yet each update carries the row's owner, and the called-back
        // payload names the author "System".
        service.setCalledBackAndPublish(0, id + 1, true);
        service.setCalledBackAndPublish(0, id + 1, false);

        assertEquals(List.of(CdrUpdateType.COMMENT_CREATED, CdrUpdateType.COMMENT_CLEARED,
                CdrUpdateType.CALLED_BACK_CREATED, CdrUpdateType.CALLED_BACK_CLEARED),
                cdrHandler.updates.stream().map(CdrHandler.CdrUpdate::type).toList());
        assertTrue(cdrHandler.updates.stream().allMatch(u -> u.cdrId() == id + 1 && u.accountId() == jane));
        Map<?, ?> created = (Map<?, ?>) cdrHandler.updates.get(0).payload();
        assertEquals(List.of("Call back on Friday", "Doe, Jane", String.valueOf(jane)),
                List.of(created.get("comment"), created.get("author"), created.get("accountId")));
        Map<?, ?> calledBack = (Map<?, ?>) cdrHandler.updates.get(2).payload();
        assertEquals(List.of(true, "System"), List.of(calledBack.get("calledBack"), calledBack.get("author")));

        // the comment goes only to the call's entries that have none, each published to its owner
        cdrHandler.updates.clear();
        // id+3 already holds "keep", so only id+2 changes, and only its owner receives an update.
        service.setCommentForCall(List.of(jane, other), call + 2, "Team");
        assertEquals(List.of("Team", "keep"), List.of(comment(id + 2), comment(id + 3)));
        assertEquals(List.of(jane), cdrHandler.updates.stream().map(CdrHandler.CdrUpdate::accountId).toList());

        // a row without an account is still changed, but nothing is published
        cdrHandler.updates.clear();
        // Row id+4 has no cdrAccountId: the comment is written, but the service only logs and
        // publishes nothing.
        service.setCommentAndPublish(0, id + 4, "x");
        assertEquals("x", comment(id + 4));
        assertTrue(cdrHandler.updates.isEmpty());
        assertTrue(LogComponent.recordedLines().stream().anyMatch(l -> l.contains("No cdrAccountId for cdrsummary id " + (id + 4))));
    }

    @Test
    void softDeleteFlagsTheRowsAndTellsTheHost() throws Exception {
        LinkedBlockingQueue<CallCdrDeletedEvent> events = new LinkedBlockingQueue<>();
        EventSubscriber<CallCdrDeletedEvent> subscriber = events::add;
        // subscribeStrongly keeps the method-reference subscriber from being dropped as a weak
        // reference; the finally block unsubscribes it so later tests receive no events.
        EventBus.subscribeStrongly(CallCdrDeletedEvent.class, subscriber);
        try {
            service.deleteCallListEntriesAndNotify(jane, List.of(id + 2));
            // Waits up to five seconds for the event; if none arrives, the null result fails the
            // next line.
            CallCdrDeletedEvent event = events.poll(5, TimeUnit.SECONDS);
            assertEquals(List.of(jane, List.of(String.valueOf(id + 2))), List.of(event.getAccountId(), event.getCdrIds()));
        } finally {
            EventBus.unsubscribe(CallCdrDeletedEvent.class, subscriber);
        }
        // The soft-deleted row drops out of the list but is still returned by findDeletedIds.
        assertEquals(List.of(id + 1), service.findCallEntriesForAccount(jane, 10, 0, "asc", 0, 100_000, false).stream().map(e -> e.id).toList());
        assertEquals(List.of(id + 2), service.findDeletedIds(List.of(jane)));
    }

    @Test
    void aCallerAllowedNoAccountsReadsNoRows() {
        // An empty account list returns no rows even though call+2 has rows.
        assertEquals(List.of(), service.findCdrSummaries(List.of(), call + 2));
    }

    @Test
    void cdrSummaryLookupReadsTheAccountsRowsAndACallsRows() {
        CdrSummaryLookup lookup = new CdrSummaryLookup();
        // Descending by start time: id+2 (start 2000) comes before id+1 (start 1000).
        assertEquals(List.of(id + 2, id + 1), lookup.findSortedByStartTime(List.of(jane), 100_000, 0, "desc", 0, 0, false)
                .stream().map(Cdrsummary::getId).toList());
        assertEquals(call + 1, lookup.getCallId(id + 1));
        // Of call+2's rows only id+2 has no comment, since id+3 holds "keep".
        assertEquals(List.of(id + 2), lookup.findIdsWithoutComment(call + 2));
        // one row per called account and direction, outgoing first
        assertEquals(id + 2, lookup.findFirstByCallId(call + 2).getId());
        assertEquals(List.of(jane, other), lookup.findAllByCallId(call + 2).stream().map(Cdrsummary::getCdraccountid).toList());
    }

    private String comment(long rowId) {
        // Reads the stored comment directly from the table, bypassing the service.
        return db.select(CDRSUMMARY.COMMENT).from(CDRSUMMARY).where(CDRSUMMARY.ID.eq(rowId)).fetchOne(CDRSUMMARY.COMMENT);
    }

    private void user(int accountId, String firstName, String familyName) {
        ExtendedUserData user = new ExtendedUserData();
        user.setAccountId(accountId);
        user.setFirstName(firstName);
        user.setFamilyName(familyName);
        directory.users().put(accountId, user);
    }

    /**
     * Inserts one CDRSUMMARY row; cdrAccount may be null for a row no account holds, and the four
     * times feed the durations asserted above.
     */
    private void row(long rowId, long callId, Integer cdrAccount, int callerAccount, String callerNumber, String callerName,
            int calledAccount, String calledNumber, long start, long ringing, long link, long result, boolean incoming,
            boolean answered, boolean voicemail, String comment) {
        db.insertInto(CDRSUMMARY)
                .set(CDRSUMMARY.ID, rowId).set(CDRSUMMARY.CALLID, callId).set(CDRSUMMARY.CDRACCOUNTID, cdrAccount)
                .set(CDRSUMMARY.CALLERACCOUNTID, callerAccount).set(CDRSUMMARY.CALLERNUMBER, callerNumber)
                .set(CDRSUMMARY.CALLERNAME, callerName).set(CDRSUMMARY.CALLEDACCOUNTID, calledAccount)
                .set(CDRSUMMARY.CALLEDNUMBER, calledNumber).set(CDRSUMMARY.STARTTIME, start)
                .set(CDRSUMMARY.RINGINGTIME, ringing).set(CDRSUMMARY.LINKTIME, link).set(CDRSUMMARY.CALLRESULTTIME, result)
                .set(CDRSUMMARY.INCOMING, incoming).set(CDRSUMMARY.ANSWERED, answered).set(CDRSUMMARY.HASVOICEMAIL, voicemail)
                .set(CDRSUMMARY.COMMENT, comment)
                .execute();
    }
}
