package de.zendalio;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The module-wide locks: one per kind, shared by every user in this class loader.
 */
public enum LockKind {
    /** Guards building and caching the module class loader. */
    CLASS_LOADER,
    /** Guards reads and writes of the persisted module values. */
    STORAGE;

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public ReentrantReadWriteLock getLock() {
        return lock;
    }
}
