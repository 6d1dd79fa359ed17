/*
 * Stand-in for the PBX host's call-list business object: a user's changes to the rows of their
 * own call list (cdrsummary on the host database), checked against the row's account.
 */
package de.starface.bo;

import static de.starface.db.jooq.generated.Tables.CDRSUMMARY;

import de.starface.db.api.persistors.cdrsummary.CdrSummaryPersistor;
import de.starface.db.api.persistors.person.PersonPersistor;
import de.starface.db.datasource.AbstractJooqRepository;
import de.starface.integration.uci.java.v30.exceptions.UciIllegalAccessException;
import de.starface.integration.uci.java.v30.exceptions.UciIllegalArgumentException;

import java.util.ArrayList;
import java.util.List;

public class CallListBusinessObject extends AbstractJooqRepository {
    private final CdrSummaryPersistor persistor;
    private final PersonPersistor personPersistor;

    public CallListBusinessObject(CdrSummaryPersistor persistor, PersonPersistor personPersistor) {
        this.persistor = persistor;
        this.personPersistor = personPersistor;
    }

    public void setComment(String id, int accountId, String comment) throws UciIllegalAccessException, UciIllegalArgumentException {
        persistor.setComment(ownedRow(id, accountId), author(accountId), comment == null ? "" : comment.trim());
    }

    public void clearComment(String id, int accountId) throws UciIllegalAccessException, UciIllegalArgumentException {
        persistor.setComment(ownedRow(id, accountId), author(accountId), "");
    }

    public void setCalledBack(String id, int accountId, boolean calledBack) throws UciIllegalAccessException, UciIllegalArgumentException {
        persistor.setCalledBack(ownedRow(id, accountId), author(accountId), calledBack);
    }

    /** Marks the rows deleted; every id is checked before any row changes. */
    public void deleteCallListEntries(int accountId, List<String> ids) throws UciIllegalAccessException, UciIllegalArgumentException {
        List<Long> rows = new ArrayList<>();
        for (String id : ids) {
            rows.add(ownedRow(id, accountId));
        }
        withContext(context -> context.update(CDRSUMMARY).set(CDRSUMMARY.DELETED, true).where(CDRSUMMARY.ID.in(rows)).execute());
    }

    private long ownedRow(String id, int accountId) throws UciIllegalAccessException, UciIllegalArgumentException {
        long row;
        try {
            row = Long.parseLong(id);
        } catch (NumberFormatException e) {
            throw new UciIllegalArgumentException("Invalid call list entry id: " + id);
        }
        int owner = persistor.getAccountId(row).orElseThrow(() -> new UciIllegalArgumentException("No call list entry " + id));
        if (owner != accountId) {
            throw new UciIllegalAccessException("Call list entry " + id + " does not belong to account " + accountId);
        }
        return row;
    }

    private String author(int accountId) {
        return personPersistor.getByAccountId(accountId).map(p -> p.getFamilyname() + ", " + p.getFirstname()).orElse("");
    }
}
