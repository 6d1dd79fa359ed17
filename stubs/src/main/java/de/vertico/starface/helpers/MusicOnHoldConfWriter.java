/*
 * Stand-in for the PBX host's music-on-hold config writer: writes musiconhold.conf (one class per
 * group, playing the files of its directory) into the setting host.asterisk.conf.dir.
 */
package de.vertico.starface.helpers;

import com.starface.pbx.staticutils.Defaults;

import de.vertico.starface.persistence.connector.ResourceDataHandler;
import de.vertico.starface.persistence.databean.config.MusicOnHoldGroup;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class MusicOnHoldConfWriter {
    public static final Path CONF_FILE = Path.of(System.getProperty("host.asterisk.conf.dir",
            new File(System.getProperty("java.io.tmpdir"), "host/asterisk").getAbsolutePath()), "musiconhold.conf");

    private final ResourceDataHandler resourceHandler;

    public MusicOnHoldConfWriter(ResourceDataHandler resourceHandler) {
        this.resourceHandler = resourceHandler;
    }

    public void writeConf() {
        StringBuilder conf = new StringBuilder();
        for (MusicOnHoldGroup group : resourceHandler.getMusicOnHoldGroups(null, true)) {
            conf.append('[').append(group.getName()).append("]\nmode=files\ndirectory=")
                    .append(new File(Defaults.Asterisk.MUSIC_ON_HOLD_DIR, group.getDirectory()).getAbsolutePath()).append("\n\n");
        }
        try {
            Files.createDirectories(CONF_FILE.getParent());
            Files.writeString(CONF_FILE, conf);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
