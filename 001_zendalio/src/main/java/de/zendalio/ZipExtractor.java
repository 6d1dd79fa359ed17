/*
 * Extracts every entry of a zip archive into a target directory, creating missing directories and
 * overwriting existing files.
 */
package de.zendalio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class ZipExtractor {
	public static void unzip(File zipFile, File directory) throws IOException {
		try (InputStream fileIn = Files.newInputStream(zipFile.toPath());
				ZipInputStream zip = new ZipInputStream(fileIn)) {
			ZipEntry zipEntry;

			while ((zipEntry = zip.getNextEntry()) != null) {
				// An entry named ../x resolves above the directory and throws; entries already
				// written before it stay on disk.
				File zipEntryDestinationFile = new File(directory, zipEntry.getName());

				// Reject entries that would land outside the target directory.
				if (!zipEntryDestinationFile.getCanonicalFile().toPath()
						.startsWith(directory.getCanonicalFile().toPath())) {
					throw new IOException("Zip entry outside target directory: " + zipEntry.getName());
				}

				if (zipEntry.isDirectory()) {
					FileUtils.forceMkdir(zipEntryDestinationFile);
				}
				else {
					// Parent directories are created because an archive may list a file without a
					// preceding directory entry.
					FileUtils.forceMkdir(zipEntryDestinationFile.getParentFile());

					try (FileOutputStream out = new FileOutputStream(
							zipEntryDestinationFile)) {
						// Copies only the current entry's bytes, since ZipInputStream ends each
						// entry's stream at its boundary.
						IOUtils.copy(zip, out);
					}
				}
			}
		}
	}
}
