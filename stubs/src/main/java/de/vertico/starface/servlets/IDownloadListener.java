/* Stand-in for the PBX host's download listener: told when a registered file has been served. */
package de.vertico.starface.servlets;

import java.io.File;

public interface IDownloadListener {

    void downloadFinished(File file);
}
