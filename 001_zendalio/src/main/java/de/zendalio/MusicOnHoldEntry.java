package de.zendalio;

import com.starface.pbx.staticutils.Defaults;

import de.vertico.starface.persistence.databean.config.MusicOnHoldGroup;

import java.io.File;

/**
 * Representation of a music on hold group.
 */
@ApiModel
public class MusicOnHoldEntry implements ModuleTag {

    public final int id;
    public final String name;

    // absolute directory of the group below Defaults.Asterisk.MUSIC_ON_HOLD_DIR
    public final String dir;

    // Only for json
    @SuppressWarnings("unused")
    private MusicOnHoldEntry() {
        // The final fields need a value here. The id 0 and the empty strings are placeholders.
        this.id = 0;
        this.name = "";
        this.dir = "";
    }

    /**
     * Creates an object based on real application data
     *
     * @param moh The resource object
     */
    public MusicOnHoldEntry(MusicOnHoldGroup moh) {
        this.id = moh.getId();
        this.name = moh.getName();
        // The stored directory is resolved below MUSIC_ON_HOLD_DIR and kept as an absolute path.
        this.dir = new File(Defaults.Asterisk.MUSIC_ON_HOLD_DIR, moh.getDirectory()).getAbsolutePath();
    }
}
