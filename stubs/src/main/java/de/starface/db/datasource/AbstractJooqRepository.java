/*
 * Stand-in for the PBX host's jOOQ repository base: a DSLContext (dialect POSTGRES) on the host
 * database at the setting host.db.url (default jdbc:postgresql://127.0.0.1:5432/test, user
 * postgres). The host's CDR tables are created there on first use.
 */
package de.starface.db.datasource;

import de.starface.db.jooq.generated.Tables;
import de.vertico.starface.module.core.runtime.LoadedModule;

import org.jooq.DSLContext;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;

public abstract class AbstractJooqRepository {

    private static volatile DSLContext context;

    /** Work on the host database that gives no result. */
    @FunctionalInterface
    public interface ContextConsumer {
        void accept(DSLContext context);
    }

    /** Work on the host database that gives a result; usable wherever the void form is. */
    @FunctionalInterface
    public interface ContextFunction<T> extends ContextConsumer {
        T apply(DSLContext context);

        @Override
        default void accept(DSLContext context) {
            apply(context);
        }
    }

    protected void withContext(ContextConsumer work) {
        work.accept(context());
    }

    protected <T> T withContext(ContextFunction<T> work) {
        return work.apply(context());
    }

    private static DSLContext context() {
        if (context == null) {
            synchronized (AbstractJooqRepository.class) {
                if (context == null) {
                    DSLContext created = DSL.using(LoadedModule.hostDataSource(), SQLDialect.POSTGRES);
                    Tables.createIfMissing(created);
                    context = created;
                }
            }
        }
        return context;
    }
}
