/*
 * Holds lines read from a file, plus a line count that countLines fills in.
 */
package de.zendalio;

import java.util.ArrayList;
import java.util.List;

@ApiModel
public class FileLines {
	public int linesLength;
	public List<String> lines;

	public FileLines(List<String> lines) {
		this.lines = lines;
	}

	public FileLines() {
		this.lines = new ArrayList<>();
	}
}
