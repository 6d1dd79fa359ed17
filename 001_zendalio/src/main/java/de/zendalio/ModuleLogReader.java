package de.zendalio;

import de.vertico.starface.module.core.runtime.LoadedModuleInstance;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ModuleLogReader {

    private final ModuleDirectories paths;
    private final ModuleLogger logger;
    private final ModuleInstanceService instanceManager;
    private final FileLineReader fileParser;

    @Autowired
    public ModuleLogReader(ModuleDirectories paths, ModuleLogger logger, ModuleInstanceService instanceManager, FileLineReader fileParser) {
	this.paths = paths;
	this.logger = logger;
	this.instanceManager = instanceManager;
	this.fileParser = fileParser;
    }

    /**
     * Reads the log of a specific instance between the given timestamps.
     *
     * @param instanceName The name of the instance.
     * @param from         The start timestamp in milliseconds since 1970.
     * @param to           The end timestamp in milliseconds since 1970.
     * @return A list of log lines for the specified instance.
     * @throws IOException If an I/O error occurs.
     */
    public List<String> readLog(final String instanceName, final long from, final long to) throws IOException {

	// Matches instances by name, and the first match wins. An unknown name throws
	// IllegalArgumentException.
	final LoadedModuleInstance instance = this.instanceManager.getLoadedInstances().stream()
		.filter(i -> StringUtils.equals(i.getObject().getName(), instanceName)).findFirst().orElseThrow(() -> new IllegalArgumentException("No instance found with name: " + instanceName));
	final Date fromDate = new Date(from);
	final Date toDate = new Date(to);

	logger.trace("Check " + instanceName + " from " + fromDate + " to " + toDate);

	Path dir = instance.getDir().toPath().resolve("log");

	int i = 0;
	final List<String> lines = new ArrayList<>();

	// Tries log.log, then log.log.1, log.log.2 and so on until the first missing file. A file
	// comes back null only when it starts after "to" and then adds nothing. The lines of each
	// older file go before those of the newer ones, so the result stays in time order.
	while (true) {
	    final Path filePath = dir.resolve(i == 0 ? "log.log" : "log.log." + i);
	    if (!Files.exists(filePath)) {
		return lines;
	    }
	    final List<String> fileLines = readLogFile(filePath, fromDate, toDate);
	    if (fileLines != null) {
		lines.addAll(0, fileLines);
	    }
	    i++;
	}
    }

    private List<String> readLogFile(final Path filePath, final Date fromDate, final Date toDate) throws IOException {
	final List<String> relevantLines = new ArrayList<>();

	if (!Files.exists(filePath) || !Files.isReadable(filePath) || Files.isDirectory(filePath)) {
	    // file missing or not readable, so we will skip it
	    return relevantLines;
	}

	// A new formatter is created on each call because SimpleDateFormat is not thread-safe. The
	// pattern is 23 characters long, matching substring(1, 24).
	final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss,SSS");
	Date lineDate;

	try (BufferedReader br = Files.newBufferedReader(filePath)) {
	    boolean firstDatedLine = true;
	    boolean lineParsedOK = false;
	    String line = br.readLine();

	    while (line != null) {

		// check line date
		try {
		    // A line shorter than 24 characters throws IndexOutOfBoundsException and is treated
		    // like an undated line.
		    lineDate = sdf.parse(line.substring(1, 24));
		} catch (final ParseException | IndexOutOfBoundsException ignored) {
		    // exception means lines are not starting with a date like they should so it is a
		    // stack trace
		    if (lineParsedOK) {
			relevantLines.add(line);
		    }
		    line = br.readLine();
		    continue;
		}

		// Only the first dated line is checked here; firstDatedLine is cleared right after.
		if (firstDatedLine && lineDate.after(toDate)) {
		    // the first dated line is already past the requested range, so this file is
		    // too new and the caller continues with the next (older) file
		    return null;
		}
		lineParsedOK = true;
		firstDatedLine = false;

		// is the line date in range of the request?
		if (lineDate.after(fromDate) && lineDate.before(toDate)) {
		    // Both bounds are exclusive, so a line stamped exactly at from or to is dropped.
		    relevantLines.add(line);
		} else if (lineDate.after(toDate)) {
		    // Lines are taken to be in time order, so the first line past "to" ends the file.
		    break;
		} else {
		    // A line before "from" also drops the undated lines that follow it.
		    lineParsedOK = false;
		}

		// get next line
		line = br.readLine();
	    }
	}
	return relevantLines;
    }

    public Optional<FileLines> readFile(final String basePath, final String filePath, final int startLine,
	    final int endLine) throws IOException {

	// Expands the placeholders and appends "/" so that filePath is joined as a child.
	final String baseDir = basePath.replace("{moduleDataDir}", paths.getBaseDir().getAbsolutePath())
		.replace("{instanceDataDir}", paths.getModuleRootDir().getAbsolutePath()) + "/";
	final Path file = Paths.get(baseDir + filePath);
	final Path baseRoot = Paths.get(baseDir).toAbsolutePath().normalize();
	// After resolving "..", a filePath that lands outside the base directory is rejected.
	if (!file.toAbsolutePath().normalize().startsWith(baseRoot)) {
	    throw new IllegalArgumentException("File path is outside of the base directory: " + filePath);
	}
	// A negative start, or an end before the start, returns only the line count.
	if (startLine < 0 || endLine < startLine) {
	    return fileParser.countLines(file);
	}

	return fileParser.readLines(file, startLine, endLine);
    }
}
