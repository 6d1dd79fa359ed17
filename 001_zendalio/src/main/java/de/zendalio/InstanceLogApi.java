/*
 * Exposes two unaudited API actions that read instance logs and file line ranges through
 * ModuleLogReader, turning read failures into ApiException after logging them.
 */
package de.zendalio;

import de.zendalio.api.ApiAction;
import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InstanceLogApi {

    private final ModuleLogger logger;
    private final ModuleLogReader logReader;

    @Autowired
    public InstanceLogApi(ModuleLogger logger, ModuleLogReader logReader) {
        this.logger = logger;
        this.logReader = logReader;
    }

    @ApiAction(name = "GET_INSTANCE_LOGS", audited = false)
    public Object getInstanceLogs(InstanceLogsRequest request) {
        try {
            // Bad arguments are logged at trace level and passed on with their own message; I/O
            // failures are logged as errors and reported with a fixed message plus the cause.
            return logReader.readLog(request.instanceName, request.from, request.to);
        } catch (IllegalArgumentException e) {
            logger.trace(e.getMessage());
            throw new ApiException(e.getMessage());
        } catch (IOException e) {
            logger.errorException(e);
            throw new ApiException("Error reading log files", e);
        }
    }

    @ApiAction(name = "READ_FILE_LINES", audited = false)
    public Object readFileLines(FileLinesRequest request) {
        try {
            // An empty Optional from readFile becomes an ApiException with a fixed message.
            return logReader.readFile(request.fileDirectory, request.fileName, request.start, request.end).orElseThrow(() -> new ApiException("File operation failed"));
        } catch (IOException e) {
            logger.errorException(e);
            throw new ApiException("Error reading file", e);
        }
    }

    @SerializedData
    public static class InstanceLogsRequest {
        /**
         * Defaults to an empty string; from and to default to zero.
         */
        public String instanceName = "";
        public long from;
        public long to;
    }

    @SerializedData
    public static class FileLinesRequest {
        /**
         * Passed with start and end to readFile unchanged; no bounds are checked here.
         */
        public String fileDirectory;
        public String fileName;
        public int start;
        public int end;
    }
}
