/* Stand-in for the PBX host's loaded module: its registry object, persister and database. */
package de.vertico.starface.module.core.runtime;

import de.vertico.starface.module.core.model.Module;
import de.vertico.starface.module.core.runtime.persistence.IPersister;

import java.io.File;

import javax.sql.DataSource;

import org.postgresql.ds.PGSimpleDataSource;

public class LoadedModule {

    /** Setting for the host database URL; default jdbc:postgresql://127.0.0.1:5432/test. */
    public static final String DB_URL_PROPERTY = "host.db.url";

    /** Setting for the root of the modules' directories; default {@code <java.io.tmpdir>/host-modules}. */
    public static final String MODULE_DIR_PROPERTY = "host.module.dir";

    private final Module object;
    private final IPersister persister;

    public LoadedModule(Module object, IPersister persister) {
        this.object = object;
        this.persister = persister;
    }

    public Module getObject() {
        return object;
    }

    /** The module's own directory (resources, files). */
    public File getDir() {
        return new File(System.getProperty(MODULE_DIR_PROPERTY,
                new File(System.getProperty("java.io.tmpdir"), "host-modules").getAbsolutePath()), object.getId());
    }

    public IPersister getPersister() {
        return persister;
    }

    /** The host database; the flag (pooled or not on the host) makes no difference here. */
    public DataSource getDataSource(boolean pooled) {
        return hostDataSource();
    }

    /** The host database at the setting {@value #DB_URL_PROPERTY}, user postgres; shared by the host's stand-ins. */
    public static DataSource hostDataSource() {
        PGSimpleDataSource ds = new PGSimpleDataSource();
        ds.setUrl(System.getProperty(DB_URL_PROPERTY, "jdbc:postgresql://127.0.0.1:5432/test"));
        ds.setUser("postgres");
        return ds;
    }
}
