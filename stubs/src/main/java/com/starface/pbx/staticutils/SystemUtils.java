/* Stand-in for the PBX host's SystemUtils: the web application's root directory. */
package com.starface.pbx.staticutils;

import java.io.File;

public final class SystemUtils {

    /** Setting naming the web root; default {@code <java.io.tmpdir>/host-webapp}. */
    public static final String WEBAPP_ROOT_PROPERTY = "host.webapp.root";

    private SystemUtils() {
    }

    public static File getWebAppRootDir() {
        return new File(System.getProperty(WEBAPP_ROOT_PROPERTY,
                new File(System.getProperty("java.io.tmpdir"), "host-webapp").getAbsolutePath()));
    }
}
