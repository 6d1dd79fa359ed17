/* Stand-in for the PBX host's id sequences: music-on-hold ids, counted in memory from 2 (0 and 1 are the host's own). */
package de.vertico.starface.persistence.connector;

import java.util.concurrent.atomic.AtomicInteger;

public class NextIdRepository {
    private final AtomicInteger musicOnHoldIds = new AtomicInteger(1);

    public int getNextMusicOnHoldId() {
        return musicOnHoldIds.incrementAndGet();
    }
}
