/* Stand-in for the PBX host's generated jOOQ record of cdrsummary. */
package de.starface.db.jooq.generated.tables.records;

import de.starface.db.jooq.generated.tables.Cdrsummary;

import org.jooq.impl.UpdatableRecordImpl;

public class CdrsummaryRecord extends UpdatableRecordImpl<CdrsummaryRecord> {

    private static final long serialVersionUID = 1L;

    public CdrsummaryRecord() {
        super(Cdrsummary.CDRSUMMARY);
    }

    public void setDeleted(Boolean value) {
        set(Cdrsummary.CDRSUMMARY.DELETED, value);
    }
}
