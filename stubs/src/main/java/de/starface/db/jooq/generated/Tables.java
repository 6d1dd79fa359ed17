/* Stand-in for the PBX host's generated jOOQ table references (the CDR tables the module reads). */
package de.starface.db.jooq.generated;

import de.starface.db.jooq.generated.tables.Account2parent;
import de.starface.db.jooq.generated.tables.Cdrdata;
import de.starface.db.jooq.generated.tables.Cdrsummary;

import org.jooq.DSLContext;

public class Tables {

    public static final Cdrsummary CDRSUMMARY = Cdrsummary.CDRSUMMARY;

    public static final Cdrdata CDRDATA = Cdrdata.CDRDATA;

    public static final Account2parent ACCOUNT2PARENT = Account2parent.ACCOUNT2PARENT;

    /** Host side: lays the CDR tables down in the host database where they are missing. */
    public static void createIfMissing(DSLContext context) {
        context.createTableIfNotExists(CDRSUMMARY).columns(CDRSUMMARY.fields()).primaryKey(CDRSUMMARY.ID).execute();
        context.createTableIfNotExists(CDRDATA).columns(CDRDATA.fields()).execute();
        context.createTableIfNotExists(ACCOUNT2PARENT).columns(ACCOUNT2PARENT.fields()).execute();
    }
}
