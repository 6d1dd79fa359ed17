/* Stand-in for the PBX host's generated jOOQ table account2parent (account to parent account). */
package de.starface.db.jooq.generated.tables;

import org.jooq.Record;
import org.jooq.TableField;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

public class Account2parent extends TableImpl<Record> {

    private static final long serialVersionUID = 1L;

    public static final Account2parent ACCOUNT2PARENT = new Account2parent();

    public final TableField<Record, Integer> ACCOUNTID = createField(DSL.name("accountid"), SQLDataType.INTEGER, this, "");
    public final TableField<Record, Integer> PARENTID = createField(DSL.name("parentid"), SQLDataType.INTEGER, this, "");

    private Account2parent() {
        super(DSL.name("account2parent"));
    }
}
