package de.zendalio;

/**
 * Base for classes that need both a persistent and a transient ModuleStorage. Subclasses use the
 * protected fields directly.
 */
public abstract class SettingsHolder {
    /**
     * Die persistenten Daten dieser Instanz. Um auf transiente Daten zuzugreifen,
     * verwenden Sie {@link #transientStore}.
     */
    protected ModuleStorage persistentStore;
    /**
     * Die transienten (flüchtigen) Daten dieser Instanz. Um auf persistente Daten
     * zuzugreifen, verwenden Sie {@link #persistentStore}.
     */
    protected ModuleStorage transientStore;

    /**
     * Bezieht den persistenten und den transienten Speicher aus der übergebenen Factory.
     *
     * @param moduleContextFactory Factory für ModuleStorage Instanzen.
     * @see #transientStore
     * @see #persistentStore
     */
    public SettingsHolder(ModuleContextFactory moduleContextFactory) {
        // createModuleContext feeds the persistent store and createContext the transient one.
        // Swapping the two calls swaps the stores.
        persistentStore = moduleContextFactory.createModuleContext();
        transientStore = moduleContextFactory.createContext();
    }
}
