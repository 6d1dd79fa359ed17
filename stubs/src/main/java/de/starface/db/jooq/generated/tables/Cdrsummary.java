/* Stand-in for the PBX host's generated jOOQ table cdrsummary (one call-list row per call and account). */
package de.starface.db.jooq.generated.tables;

import de.starface.db.jooq.generated.tables.records.CdrsummaryRecord;

import java.time.LocalDateTime;

import org.jooq.TableField;
import org.jooq.UniqueKey;
import org.jooq.impl.DSL;
import org.jooq.impl.Internal;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

public class Cdrsummary extends TableImpl<CdrsummaryRecord> {

    private static final long serialVersionUID = 1L;

    public static final Cdrsummary CDRSUMMARY = new Cdrsummary();

    public final TableField<CdrsummaryRecord, Long> ID = createField(DSL.name("id"), SQLDataType.BIGINT.nullable(false).identity(true), this, "");
    public final TableField<CdrsummaryRecord, Long> CALLID = createField(DSL.name("callid"), SQLDataType.BIGINT, this, "");
    public final TableField<CdrsummaryRecord, Integer> CDRACCOUNTID = createField(DSL.name("cdraccountid"), SQLDataType.INTEGER, this, "");
    public final TableField<CdrsummaryRecord, Integer> CALLERACCOUNTID = createField(DSL.name("calleraccountid"), SQLDataType.INTEGER, this, "");
    public final TableField<CdrsummaryRecord, String> CALLERNUMBER = createField(DSL.name("callernumber"), SQLDataType.VARCHAR, this, "");
    public final TableField<CdrsummaryRecord, String> CALLERNAME = createField(DSL.name("callername"), SQLDataType.VARCHAR, this, "");
    public final TableField<CdrsummaryRecord, Integer> CALLEDACCOUNTID = createField(DSL.name("calledaccountid"), SQLDataType.INTEGER, this, "");
    public final TableField<CdrsummaryRecord, String> CALLEDNUMBER = createField(DSL.name("callednumber"), SQLDataType.VARCHAR, this, "");
    public final TableField<CdrsummaryRecord, String> CALLEDNAME = createField(DSL.name("calledname"), SQLDataType.VARCHAR, this, "");
    public final TableField<CdrsummaryRecord, Long> STARTTIME = createField(DSL.name("starttime"), SQLDataType.BIGINT, this, "");
    public final TableField<CdrsummaryRecord, Long> RINGINGTIME = createField(DSL.name("ringingtime"), SQLDataType.BIGINT, this, "");
    public final TableField<CdrsummaryRecord, Long> LINKTIME = createField(DSL.name("linktime"), SQLDataType.BIGINT, this, "");
    public final TableField<CdrsummaryRecord, Long> CALLRESULTTIME = createField(DSL.name("callresulttime"), SQLDataType.BIGINT, this, "");
    public final TableField<CdrsummaryRecord, Boolean> INCOMING = createField(DSL.name("incoming"), SQLDataType.BOOLEAN, this, "");
    public final TableField<CdrsummaryRecord, Boolean> ANSWERED = createField(DSL.name("answered"), SQLDataType.BOOLEAN, this, "");
    public final TableField<CdrsummaryRecord, Boolean> HASVOICEMAIL = createField(DSL.name("hasvoicemail"), SQLDataType.BOOLEAN, this, "");
    public final TableField<CdrsummaryRecord, Long> DURATION = createField(DSL.name("duration"), SQLDataType.BIGINT, this, "");
    public final TableField<CdrsummaryRecord, String> ANSWEREDBYUSERNAME = createField(DSL.name("answeredbyusername"), SQLDataType.VARCHAR, this, "");
    public final TableField<CdrsummaryRecord, Integer> CALLRESULTCAUSEDBY = createField(DSL.name("callresultcausedby"), SQLDataType.INTEGER, this, "");
    public final TableField<CdrsummaryRecord, String> COMMENT = createField(DSL.name("comment"), SQLDataType.VARCHAR, this, "");
    public final TableField<CdrsummaryRecord, String> COMMENTAUTHOR = createField(DSL.name("commentauthor"), SQLDataType.VARCHAR, this, "");
    public final TableField<CdrsummaryRecord, LocalDateTime> COMMENTMODIFIED = createField(DSL.name("commentmodified"), SQLDataType.LOCALDATETIME, this, "");
    public final TableField<CdrsummaryRecord, Boolean> CALLEDBACK = createField(DSL.name("calledback"), SQLDataType.BOOLEAN, this, "");
    public final TableField<CdrsummaryRecord, String> CALLEDBACKAUTHOR = createField(DSL.name("calledbackauthor"), SQLDataType.VARCHAR, this, "");
    public final TableField<CdrsummaryRecord, LocalDateTime> CALLEDBACKMODIFIED = createField(DSL.name("calledbackmodified"), SQLDataType.LOCALDATETIME, this, "");
    public final TableField<CdrsummaryRecord, Boolean> DELETED = createField(DSL.name("deleted"), SQLDataType.BOOLEAN.nullable(false).defaultValue(false), this, "");

    private Cdrsummary() {
        super(DSL.name("cdrsummary"));
    }

    @Override
    public Class<CdrsummaryRecord> getRecordType() {
        return CdrsummaryRecord.class;
    }

    @Override
    public UniqueKey<CdrsummaryRecord> getPrimaryKey() {
        return Internal.createUniqueKey(this, DSL.name("cdrsummary_pkey"), ID);
    }
}
