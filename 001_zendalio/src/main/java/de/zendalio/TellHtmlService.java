/*
 * Offers tell.html from the web application root directory as a download through DownloadKeys and
 * removes download keys again.
 */
package de.zendalio;

import com.starface.pbx.staticutils.SystemUtils;

import de.vertico.starface.servlets.IDownloadListener;

import java.io.File;

public class TellHtmlService {
	public void download(String name, IDownloadListener downloadListener) {
		DownloadKeys.download(getTellFile(), name, DownloadKeys.key, false, false, downloadListener);
	}

	public void remove(String key) {
		DownloadKeys.remove(key);
	}

	public File getTellFile() {
		// Path is rebuilt per call; existence is not checked.
		return new File(SystemUtils.getWebAppRootDir(), "tell.html");
	}
}
