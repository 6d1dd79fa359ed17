/*
 * Points the instance directory at a temp folder through the host.instance.dir property, writes a
 * log for instance "Main" there, and reads it back through InstanceLogApi over a ModuleLogReader.
 * getInstanceLogs returns lines in a time range, including stack lines that have no timestamp and
 * lines from the rotated file. readFileLines returns a range of lines from a file under a
 * directory placeholder. The property is set before the host is built and cleared at the end.
 */
package de.zendalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.vertico.starface.module.core.model.ModuleInstance;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstanceLogApiTest {

    @TempDir
    Path instances;

    @Test
    void logLinesOfAnInstanceAndLinesOfAFile() throws Exception {
        // Set before any module object exists, so the instance's log folder resolves under the
        // temp folder written below.
        System.setProperty("host.instance.dir", instances.toString());
        ModulesHost host = new ModulesHost();
        ModuleInstance instance = host.instance(host.module("Core", 7), "Main", true);
        ModuleEnvironment env = host.env(instance);
        // Matches the bracketed timestamp that starts each log entry.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss,SSS");
        long t = 1_700_000_000_000L;
        Path log = Files.createDirectories(instances.resolve(instance.getId()).resolve("log")).resolve("log.log");
        Files.write(log, List.of(
                "[" + format.format(t) + "] INFO before",
                "[" + format.format(t + 1000) + "] ERROR failed",
                "\tat some.Frame(Frame.java:1)",
                "[" + format.format(t + 2000) + "] INFO inside",
                "[" + format.format(t + 5000) + "] INFO after"));
        ModuleLogReader reader = new ModuleLogReader(new ModuleDirectories(env), env.getLogger(),
                new ModuleInstanceService(env), new FileLineReader(env.getLogger()));
        InstanceLogApi api = new InstanceLogApi(env.getLogger(), reader);

        InstanceLogApi.InstanceLogsRequest logs = new InstanceLogApi.InstanceLogsRequest();
        logs.instanceName = "Main";
        logs.from = t + 500;
        logs.to = t + 3000;
        // The range t+500 to t+3000 takes ERROR at t+1000 together with its stack line, which has
        // no timestamp of its own, and INFO at t+2000; "before" (t) and "after" (t+5000) fall
        // outside.
        assertEquals(List.of("[" + format.format(t + 1000) + "] ERROR failed", "\tat some.Frame(Frame.java:1)",
                "[" + format.format(t + 2000) + "] INFO inside"), api.getInstanceLogs(logs));
        // A range that begins in the rotated file and ends in the current one.
        Files.write(log.resolveSibling("log.log.1"), List.of("[" + format.format(t - 1000) + "] INFO rotated"));
        // From t-2000 to t+500 the rotated line at t-1000 comes first, then "before" at t from the
        // current file, oldest first.
        logs.from = t - 2000;
        logs.to = t + 500;
        assertEquals(List.of("[" + format.format(t - 1000) + "] INFO rotated", "[" + format.format(t) + "] INFO before"),
                api.getInstanceLogs(logs));
        logs.instanceName = "Unknown";
        // An instance name the host does not know gives ApiException.
        assertThrows(ApiException.class, () -> api.getInstanceLogs(logs));

        InstanceLogApi.FileLinesRequest lines = new InstanceLogApi.FileLinesRequest();
        lines.fileDirectory = "{instanceDataDir}";
        lines.fileName = "log/log.log";
        // Start 1 and end 2 return the second and third lines written, the ERROR line and its
        // stack frame, so the range is zero-based and includes both ends.
        lines.start = 1;
        lines.end = 2;
        assertEquals(List.of("[" + format.format(t + 1000) + "] ERROR failed", "\tat some.Frame(Frame.java:1)"),
                ((FileLines) api.readFileLines(lines)).lines);
        lines.fileName = "../escape.txt";
        // A name that climbs out with "../" is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> api.readFileLines(lines));
        System.clearProperty("host.instance.dir");
    }
}
