/*
 * Exposes one unaudited API action that transcribes the file at an absolute path through
 * FileTranscriptionService.
 */
package de.zendalio;

import de.zendalio.api.ApiAction;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TranscribeApi {

    private final FileTranscriptionService transcriptionService;

    @Autowired
    public TranscribeApi(FileTranscriptionService transcriptionService) {
        this.transcriptionService = transcriptionService;
    }

    @ApiAction(name = "TRANSCRIBE_FILE", audited = false)
    public void transcribeFile(TranscribeRequest request) {
        try {
            transcriptionService.transcribeFile(request.absoluteFilePath);
        } catch (TranscriptionException e) {
            // Only the exception's message is kept; its cause and stack trace are not passed to
            // the ApiException.
            throw new ApiException(e.getMessage());
        }
    }

    @SerializedData
    public static class TranscribeRequest {
        /**
         * Passed to the service unchanged; no path checks happen here.
         */
        public String absoluteFilePath;
    }
}
