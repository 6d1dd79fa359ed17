/* Stand-in for the PBX host's fixed paths: system scripts and Asterisk directories, each a setting. */
package com.starface.pbx.staticutils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Defaults {

    /** Directory of the host's system scripts (setting host.scripts.dir). */
    public static final String SYSTEM_SCRIPT_DIR = System.getProperty("host.scripts.dir",
            new File(System.getProperty("java.io.tmpdir"), "host/scripts").getAbsolutePath());

    /** The stand-in of the host's root runner: runs the given script with its arguments as the current user. */
    private static final String EXECUTE_AS_ROOT = "#!/bin/bash\nexec \"$@\"\n";

    private Defaults() {
    }

    /** Absolute path of a system script; the root runner is laid down on first lookup. */
    public static String getAbsolutePathForSystemScript(String name) {
        Path script = Path.of(SYSTEM_SCRIPT_DIR, name);
        if ("execute-as-root.sh".equals(name) && !Files.exists(script)) {
            try {
                Files.createDirectories(script.getParent());
                Files.writeString(script, EXECUTE_AS_ROOT);
                script.toFile().setExecutable(true);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return script.toAbsolutePath().toString();
    }

    public static final class Asterisk {

        /** Parent directory of the music-on-hold groups (setting host.moh.dir). */
        public static final String MUSIC_ON_HOLD_DIR = System.getProperty("host.moh.dir",
                new File(System.getProperty("java.io.tmpdir"), "host/moh").getAbsolutePath());

        private Asterisk() {
        }
    }
}
