/* Stand-in for the PBX host's event: a music-on-hold group changed. */
package callhandling.dataaccesslayer.events;

public class MusicOnHoldChangedEvent {
    private final int id;

    public MusicOnHoldChangedEvent(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
