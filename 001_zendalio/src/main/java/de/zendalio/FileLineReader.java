/*
 * Reads text files line by line, either counting all lines or collecting a window of them by
 * zero-based index; both methods log an IOException and return an empty Optional instead of
 * throwing.
 */
package de.zendalio;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FileLineReader {

	private final ModuleLogger logger;

	@Autowired
	public FileLineReader(ModuleLogger logger) {
		this.logger = logger;
	}

	public Optional<FileLines> countLines(Path path) {
		Optional<FileLines> opt = Optional.empty();

		try (BufferedReader reader = new BufferedReader(new FileReader(path.toFile()))) {
			FileLines fileLines = new FileLines();
			String line = null;
			int lineNumber = 0;

			// An empty file yields a count of 0.
			while ((line = reader.readLine()) != null)
				++lineNumber;

			fileLines.linesLength = lineNumber;
			opt = Optional.of(fileLines);
		} catch (IOException ex) {
			logger.errorException(ex);
		}

		return opt;
	}

	public Optional<FileLines> readLines(Path path, int from, int max) {
		Optional<FileLines> opt = Optional.empty();

		try (BufferedReader reader = new BufferedReader(new FileReader(path.toFile()))) {
			FileLines fileLines = new FileLines();
			String line = null;
			int curLine = 0;

			while ((line = reader.readLine()) != null && curLine <= max) {
				if (curLine >= from)
					fileLines.lines.add(line);

				++curLine;
			}

			opt = Optional.of(fileLines);
		} catch (IOException ex) {
			logger.errorException(ex);
		}

		return opt;
	}
}
