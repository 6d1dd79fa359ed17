/* Stand-in for the PBX host's event: a music-on-hold group removed. */
package callhandling.dataaccesslayer.events;

public class MusicOnHoldRemovedEvent {
    private final int id;

    public MusicOnHoldRemovedEvent(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
