package de.zendalio;

import de.starface.bo.CallListBusinessObject;
import de.starface.bo.events.CallCdrDeletedEvent;
import de.starface.db.api.persistors.cdrsummary.CalledBackStateChange;
import de.starface.db.api.persistors.cdrsummary.CdrSummaryPersistor;
import de.starface.db.api.persistors.cdrsummary.CommentStateChange;
import de.starface.db.api.persistors.person.PersonPersistor;
import de.starface.db.jooq.generated.tables.pojos.Cdrsummary;
import de.starface.integration.uci.java.v30.exceptions.UciException;
import de.starface.integration.uci.java.v30.exceptions.UciIllegalAccessException;
import de.starface.integration.uci.java.v30.exceptions.UciIllegalArgumentException;
import de.starface.integration.uci.java.v30.values.CdrUpdateType;
import de.vertico.starface.persistence.connector.cdr.CdrHandler;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Service-Bean für Anrufliste, Kommentare, Rückruf-Markierungen und CDR-Updates.
 */
@Component
public class CallListService {
    private final CallListBusinessObject callListBusinessObject;
    private final CallEntryEnricher callEntryEnricher;
    private final CdrHandler cdrHandler;
    private final CdrSummaryRepository callListRepository;
    private final CallEntryMapper callEntryMapper;
    private final CdrSummaryPersistor cdrSummaryPersistor;
    private final ModuleLogger logger;
    private final PersonPersistor personPersistor;
    private final EventDispatcher eventPublisher;

    @Autowired
    public CallListService(CallListBusinessObject callListBusinessObject, CallEntryEnricher callEntryEnricher, CdrHandler cdrHandler, CdrSummaryRepository callListRepository, CallEntryMapper callEntryMapper, CdrSummaryPersistor cdrSummaryPersistor, ModuleLogger logger, PersonPersistor personPersistor, EventDispatcher eventPublisher) {
        this.callListBusinessObject = callListBusinessObject;
        this.callEntryEnricher = callEntryEnricher;
        this.cdrHandler = cdrHandler;
        this.callListRepository = callListRepository;
        this.callEntryMapper = callEntryMapper;
        this.cdrSummaryPersistor = cdrSummaryPersistor;
        this.logger = logger;
        this.personPersistor = personPersistor;
        this.eventPublisher = eventPublisher;
    }

    /**
     * Liefert die Gesamtanzahl aller CDRs, unabhängig von zugeordneten Benutzerkonten.
     *
     * @return Anzahl aller CDRs in der Datenbank.
     */
    public int countCallListEntries() {
        return callListRepository.countAll();
    }

    public int countByCallId(long callId) {
        return callListRepository.getAccountIdsByCallId(callId).size();
    }

    public List<Long> findDeletedIds(List<Integer> userAccountIds) {
        return callListRepository.findDeletedIds(userAccountIds);
    }

    public List<Cdrsummary> findCdrSummaries(List<Integer> userAccountIds, Long callId) {
        return this.callListRepository.findAllByCallId(userAccountIds, callId);
    }

    public List<Cdrsummary> findCdrSummaryPage(List<Integer> userAccountIds, Long since, Long startTimeFrom, Long startTimeUntil, Long limit, int offset, boolean descending) {
        return this.callListRepository.findPageByIdAndStartTimeRange(userAccountIds, since, null, startTimeFrom, startTimeUntil, limit != null ? limit.intValue() : 0, false);
    }

    public List<Cdrsummary> findCdrSummariesByCallId(List<Integer> userAccountIds, Long callId) {
        return this.callListRepository.findByCallId(userAccountIds, callId);
    }

    public CallListEntry toCallEntry(Cdrsummary cdrSummary) {
        return this.toEnrichedCallEntry(cdrSummary);
    }

    public List<CallListEntry> findCallEntries(List<Integer> userAccountIds, Long callId) {
        return this.callListRepository.findAllByCallId(userAccountIds, callId).stream().map(this::toEnrichedCallEntry).collect(Collectors.toList());
    }

    public CallListEntry findCallEntry(List<Integer> userAccountIds, Long callId) {
        return this.toEnrichedCallEntry(this.callListRepository.findFirstByCallId(userAccountIds, callId));
    }

    /**
     * Löscht alle Anrufe aus der Datenbank, deren IDs in der übergebenen Liste enthalten sind.
     * Die IDs werden als Strings an das Business-Objekt übergeben.
     *
     * @param deletingAccountId ID des Benutzers, der diese anrufe löscht
     * @param callIdsToDelete   Liste aller zu löschenden Anrufe
     */
    public void deleteCallListEntries(int deletingAccountId, List<Long> callIdsToDelete) throws UciException {
        // The IDs are converted with String.valueOf, so 1234L becomes "1234". The business object
        // receives them in the same order as the list.
        this.logger.trace("Request to delete " + callIdsToDelete.size() + " call list entries.");
        List<String> callIdsToDeleteAsStrings = callIdsToDelete.stream().map(String::valueOf).collect(Collectors.toList());
        this.callListBusinessObject.deleteCallListEntries(deletingAccountId, callIdsToDeleteAsStrings);
    }

    /**
     * Markiert alle Anrufe, deren IDs in der übergebenen Liste enthalten sind, als gelöscht
     * und versendet anschließend ein Lösch-Event.
     *
     * @param deletingAccountId ID des Benutzers, der diese anrufe löscht
     * @param callIdsToDelete   Liste aller zu löschenden Anrufe
     */
    public void deleteCallListEntriesAndNotify(int deletingAccountId, List<Long> callIdsToDelete) {
        // An empty list marks nothing but still dispatches a deletion event with an empty ID list.
        this.logger.trace("Request to delete " + callIdsToDelete.size() + " call list entries.");
        // Direkt in der Datenbank als "gelöscht" markieren.
        callIdsToDelete.forEach(this.callListRepository::markDeleted);
        List<String> callIdsToDeleteAsStrings = callIdsToDelete.stream().map(String::valueOf).collect(Collectors.toList());
        // The event is sent only after every ID has been marked, so listeners see the rows already
        // flagged.
        this.eventPublisher.dispatch(new CallCdrDeletedEvent(deletingAccountId, callIdsToDeleteAsStrings));
    }

    public List<CallListEntry> findCallEntriesForAccount(int accountId, long limit, long skip, String startTimeSorting, int startTimeMinimum, int startTimeMaximum, boolean showPrivate) {
        return this.findCallEntriesForAccounts(List.of(accountId), limit, skip, startTimeSorting, startTimeMinimum, startTimeMaximum, showPrivate);
    }

    public List<CallListEntry> findCallEntriesForAccounts(List<Integer> cdrAccountIds, long limit, long skip, String startTimeSorting, int startTimeMinimum, int startTimeMaximum, boolean showPrivate) {
        List<Cdrsummary> callListEntries = this.callListRepository.findSortedByStartTime(cdrAccountIds, startTimeMaximum, startTimeMinimum, startTimeSorting, (int) skip, (int) limit, showPrivate);
        return callListEntries.stream().map(this::toEnrichedCallEntry).collect(Collectors.toList());
    }

    public List<CallListEntry> findCallEntriesForAccountFiltered(int accountId, long limit, long skip, String callResultTimeSorting, int startTimeMinimum, int startTimeMaximum, boolean showPrivate) {
        return findCallEntriesForAccountsFiltered(List.of(accountId), limit, skip, callResultTimeSorting, startTimeMinimum, startTimeMaximum, showPrivate);
    }

    public List<CallListEntry> findCallEntriesForAccountsFiltered(List<Integer> cdrAccountIds, long limit, long skip, String sort, int startTimeMinimum, int startTimeMaximum, boolean showPrivate) {
        List<Cdrsummary> callListEntries = this.callListRepository.findSortedByCallResultTime(cdrAccountIds, startTimeMaximum, startTimeMinimum, sort, (int) skip, (int) limit, showPrivate);
        return callListEntries.stream().map(this::toEnrichedCallEntry).collect(Collectors.toList());
    }

    public List<CallListEntry> findCallEntriesByCallId(List<Integer> userAccountIds, long callId) {
        return this.callListRepository.findByCallId(userAccountIds, callId).stream().map(this::toEnrichedCallEntry).collect(Collectors.toList());
    }

    public void setCalledBack(int accountId, long entryId, boolean calledBack) throws UciIllegalAccessException, UciIllegalArgumentException {
        // The "" + entryId concatenation yields the plain decimal form, so 42L becomes "42".
        this.callListBusinessObject.setCalledBack("" + entryId, accountId, calledBack);
    }

    public void setCalledBackAndPublish(int accountId, long entryId, boolean calledBack) throws UciIllegalAccessException, UciIllegalArgumentException {
        // The author name is resolved once and used for both the database write and the payload,
        // so both carry the same value.
        String changedBy = this.resolveAccountName(accountId);
        CalledBackStateChange type = this.cdrSummaryPersistor.setCalledBack(entryId, changedBy, calledBack);

        // Ohne Account ID wird die Account ID des CDR verwendet.
        int persistenceServiceAccountId = accountId != 0 ? accountId : this.cdrSummaryPersistor.getAccountId(entryId).orElse(0);
        // The original accountId is passed, not persistenceServiceAccountId, so publishUpdate does
        // its own lookup when it is 0. The supplier builds the payload only when publishing
        // actually happens. If the CDR has no account, publishUpdate returns first and no payload
        // or timestamp is created.
        this.publishUpdate(entryId, accountId,
                calledBackChangeType(type),
                () -> CdrUpdatePayloads.createPayload(String.valueOf(persistenceServiceAccountId), String.valueOf(entryId),
                        calledBack, changedBy, Instant.now()));
    }

    public void setComment(int accountId, long entryId, String text) throws UciIllegalAccessException, UciIllegalArgumentException {
        this.callListBusinessObject.setComment("" + entryId, accountId, text);
    }

    /**
     * Setzt den Kommentar für alle noch unkommentierten Einträge eines Anrufs.
     *
     * @param accountIds AccountIds zum Filtern nach eigenen/fremden Anrufen
     * @param entryId Die ID zum finden der Anrufe
     * @param text Der Text der gesetzt wird
     */
    public void setCommentForCall(Collection<Integer> accountIds, long entryId, String text) {
        // Only entries without a comment are returned, so an existing comment on any entry of the
        // call is never overwritten.
        List<Long> idsWithoutComments = this.callListRepository.findIdsWithoutComment(accountIds, entryId);
        if (idsWithoutComments.isEmpty()) {
            this.logger.trace("No uncommented call list entries for call id " + entryId);
            return;
        }
        for (Long cdrId : idsWithoutComments) {
            // Account 0 makes "System" the author, and each event goes to the account that owns
            // that CDR.
            this.setCommentAndPublish(0, cdrId, text);
        }
    }


    public void setCommentAndPublish(int accountId, long entryId, String text) {
        String changedBy = this.resolveAccountName(accountId);
        // The comment is normalised before it is persisted. Null becomes "", and the stored and
        // published text are identical.
        String comment = this.trimComment(text);
        CommentStateChange type = this.cdrSummaryPersistor.setComment(entryId, changedBy, comment);

        // Ohne Account ID wird die Account ID des CDR verwendet.
        int persistenceServiceAccountId = accountId != 0 ? accountId : this.cdrSummaryPersistor.getAccountId(entryId).orElse(0);
        // If no CDR account is found, the comment is still persisted, but no update event is sent.
        this.publishUpdate(entryId, accountId,
                this.commentChangeType(type),
                () -> CdrUpdatePayloads.createPayload(String.valueOf(persistenceServiceAccountId), String.valueOf(entryId), comment,
                        changedBy, Instant.now()));
    }

    public void clearComment(int accountId, long entryId) throws UciIllegalAccessException, UciIllegalArgumentException {
        this.callListBusinessObject.clearComment("" + entryId, accountId);
    }

    /**
     * Ermittelt den Autorennamen für UCI Update Payloads.
     *
     * @param accountId Account ID des Autors, 0 für das System
     * @return "System", "Nachname, Vorname" oder ein leerer String
     */
    private String resolveAccountName(int accountId) {
        // Account 0 stands for the system, not for a real account.
        if (accountId == 0) {
            return "System";
        }

        // The name is formatted as "Familyname, Firstname". An account without a person yields ""
        // rather than null, so the payload always has an author string.
        return this.personPersistor.getByAccountId(accountId)
                .map(person -> String.format("%s, %s", person.getFamilyname(), person.getFirstname()))
                .orElse("");
    }

    private CallListEntry toEnrichedCallEntry(Cdrsummary cdrSummary) {
        // A missing summary passes through as null instead of failing in the mapper.
        if (cdrSummary == null) {
            return null;
        }
        return this.callEntryEnricher.enrich(this.callEntryMapper.toCallEntry(cdrSummary));
    }

    private String trimComment(String comment) {
        if (comment == null) {
            return "";
        }
        String trimmedComment = comment.trim();
        // The length is checked after trimming, so surrounding whitespace never counts toward the
        // 500-character limit.
        if (trimmedComment.length() <= 500) {
            return trimmedComment;
        }
        this.logger.warn("Comment is too long and will be truncated to 500 characters.");
        // The result is exactly 500 characters: 497 kept plus "...". A 620-character comment
        // becomes 497 characters followed by "...".
        return trimmedComment.substring(0, 497) + "...";
    }

    /**
     * Ermittelt den Typ für UCI Update Payloads.
     *
     * @param stateChange Der Typ aus der Datenbank
     * @return Der Typ für UCI Payloads
     */
    private CdrUpdateType commentChangeType(@Nullable CommentStateChange stateChange) {
        // The null check must come before the switch, because switching on a null enum throws a
        // NullPointerException.
        if (stateChange == null) {
            return CdrUpdateType.UNKNOWN;
        }
        return switch (stateChange) {
            case CLEARED -> CdrUpdateType.COMMENT_CLEARED;
            case CREATED -> CdrUpdateType.COMMENT_CREATED;
            case MODIFIED -> CdrUpdateType.COMMENT_MODIFIED;
            default -> CdrUpdateType.UNKNOWN;
        };
    }

    /**
     * Ermittelt den Typ für UCI Update Payloads.
     *
     * @param stateChange Der Typ aus der Datenbank
     * @return Der Typ für UCI Payloads
     */
    static CdrUpdateType calledBackChangeType(@Nullable CalledBackStateChange stateChange) {
        // This method is static and package-visible. Null and any state without a case map to
        // UNKNOWN.
        if (stateChange == null) {
            return CdrUpdateType.UNKNOWN;
        }
        return switch (stateChange) {
            case CLEARED -> CdrUpdateType.CALLED_BACK_CLEARED;
            case CREATED -> CdrUpdateType.CALLED_BACK_CREATED;
            case MODIFIED -> CdrUpdateType.CALLED_BACK_MODIFIED;
            default -> CdrUpdateType.UNKNOWN;
        };
    }

    /**
     * Löst Update aus. Ohne Account ID wird die Account ID des CDR verwendet.
     *
     * @param entryId Die ID des CDR-Eintrags
     * @param accountId Account ID, 0 für das System
     * @param type Der Typ der Änderung
     * @param payloadSupplier Lieferant des Payloads
     */
    private void publishUpdate(long entryId, int accountId, CdrUpdateType type, Supplier<Object> payloadSupplier) {
        // When accountId is 0, the event is addressed to the CDR's owner. If no owner exists, the
        // event is logged and dropped, while the database change stays in place.
        if (accountId == 0) {
            int cdrAccountId = this.cdrSummaryPersistor.getAccountId(entryId).orElse(0);
            if (cdrAccountId <= 0) {
                this.logger.error("No cdrAccountId for cdrsummary id " + entryId);
                return;
            }
            this.invokePublish(entryId, cdrAccountId, type, payloadSupplier);
            return;
        }
        this.invokePublish(entryId, accountId, type, payloadSupplier);
    }

    /**
     * Löst Update per Reflection auf dem CdrHandler aus.
     *
     * @param callSummaryId callSummaryId
     * @param accountId accountId
     * @param type type
     * @param payloadSupplier payloadSupplier
     */
    private void invokePublish(long callSummaryId, int accountId, CdrUpdateType type, Supplier<Object> payloadSupplier) {
        try {
            // Errors from the reflective call, from the invoked method (wrapped as
            // InvocationTargetException) or from the payload supplier are logged and swallowed.
            // Callers never learn that publishing failed.
            CdrUpdatePayloads.publishMethod().invoke(this.cdrHandler, callSummaryId, accountId, type, payloadSupplier.get());
        } catch (ReflectiveOperationException |
                 RuntimeException ex) {
            this.logger.error("Failed to publish update events");
            this.logger.errorException(ex);
        }
    }
}
