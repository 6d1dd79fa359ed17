package de.zendalio;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FileTranscriptionService {
    private final ModuleLogger logger;
    private final TranscriberFactory provider;

    @Autowired
    public FileTranscriptionService(ModuleLogger logger, TranscriberFactory provider) {
        this.logger = logger;
        this.provider = provider;
    }

    public void transcribeFile(String filepath) throws TranscriptionException {
        // The output lies beside the input, so /data/call.wav gives /data/call.wav.transcription.json.
        Path audioFile = Paths.get(filepath);

        // The generated transcription file name is the same as the audio file name with an additional extension
        Path transcriptFile = audioFile.resolveSibling(audioFile.getFileName() + ".transcription.json");

        logger.debug("Transcribing file " + filepath + " to " + transcriptFile);

        // Transcribe the audio file and write the result to the transcript file
        provider.createDefaultUnwrappedTranscriber().transcribe(audioFile, null, transcriptFile);
    }
}
