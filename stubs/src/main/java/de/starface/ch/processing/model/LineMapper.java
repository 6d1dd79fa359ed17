/* Stand-in for the PBX host's line register in its call model: the configured lines by id, in memory. */
package de.starface.ch.processing.model;

import de.starface.ch.processing.model.data.peers.Line;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class LineMapper {
    private final Map<Integer, Line> lines = new ConcurrentSkipListMap<>();

    /** Host side: a line is configured. */
    public void addLine(Line line) {
        lines.put(line.getId(), line);
    }

    public Map<Integer, Line> getAllLines() {
        return lines;
    }
}
