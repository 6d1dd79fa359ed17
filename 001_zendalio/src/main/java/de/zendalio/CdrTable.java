/*
 * Describes the fp_cdr table for jOOQ: one shared TABLE instance, one TableField per column and a
 * primary key on the identity id column. The repository builds its DDL and queries from these
 * fields, so a column added here is created on existing databases by the repository's per-column
 * check. Only call_key is declared not null; every other column may hold null.
 */
package de.zendalio;

import org.jooq.TableField;
import org.jooq.UniqueKey;
import org.jooq.impl.DSL;
import org.jooq.impl.Internal;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

public class CdrTable extends TableImpl<CdrRecord> {

    private static final long serialVersionUID = 1L;
    public static final CdrTable TABLE = new CdrTable();

    private CdrTable() {
        super(DSL.name("fp_cdr"));
    }

    public final TableField<CdrRecord, Long> id = createField(DSL.name("id"), SQLDataType.BIGINT.identity(true), this, "");
    public final TableField<CdrRecord, String> callKey = createField(DSL.name("call_key"), SQLDataType.VARCHAR.nullable(false), this, "");
    public final TableField<CdrRecord, Long> callId = createField(DSL.name("call_id"), SQLDataType.BIGINT, this, "");
    public final TableField<CdrRecord, String> correlatorChannel = createField(DSL.name("correlator_channel"), SQLDataType.VARCHAR, this, "");
    public final TableField<CdrRecord, Long> correlatorStart = createField(DSL.name("correlator_start"), SQLDataType.BIGINT, this, "");
    public final TableField<CdrRecord, String> participants = createField(DSL.name("participants"), SQLDataType.VARCHAR, this, "");
    public final TableField<CdrRecord, Long> createdAt = createField(DSL.name("created_at"), SQLDataType.BIGINT, this, "");
    public final TableField<CdrRecord, Long> updatedAt = createField(DSL.name("updated_at"), SQLDataType.BIGINT, this, "");
    public final TableField<CdrRecord, Boolean> privateCall = createField(DSL.name("private_call"), SQLDataType.BOOLEAN, this, "");
    public final TableField<CdrRecord, Integer> privateSetBy = createField(DSL.name("private_set_by"), SQLDataType.INTEGER, this, "");

    /**
     * Must stay below TABLE: static fields initialise in source order, so TABLE and its id field
     * already exist when this key is built.
     */
    public static final UniqueKey<CdrRecord> PRIMARY_KEY = Internal.createUniqueKey(CdrTable.TABLE, DSL.name("pk_fp_cdr"), CdrTable.TABLE.id);

    @Override
    public UniqueKey<CdrRecord> getPrimaryKey() {
        return PRIMARY_KEY;
    }
}
