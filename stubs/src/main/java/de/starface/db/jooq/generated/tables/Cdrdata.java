/* Stand-in for the PBX host's generated jOOQ table cdrdata (one row per call leg). */
package de.starface.db.jooq.generated.tables;

import org.jooq.Record;
import org.jooq.TableField;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

public class Cdrdata extends TableImpl<Record> {

    private static final long serialVersionUID = 1L;

    public static final Cdrdata CDRDATA = new Cdrdata();

    public final TableField<Record, Long> CALLID = createField(DSL.name("callid"), SQLDataType.BIGINT, this, "");
    public final TableField<Record, String> CALLLEGUUID = createField(DSL.name("callleguuid"), SQLDataType.VARCHAR, this, "");
    public final TableField<Record, Long> STARTTIME = createField(DSL.name("starttime"), SQLDataType.BIGINT, this, "");

    private Cdrdata() {
        super(DSL.name("cdrdata"));
    }
}
