/*
 * Wraps another Transcriber so that a RuntimeException thrown during transcription is first handed
 * to a supplied handler and then rethrown unchanged; the name and model lookups pass straight
 * through to the wrapped instance.
 */
package de.zendalio;

import java.nio.file.Path;
import java.util.function.Consumer;

final class ErrorReportingTranscriber implements Transcriber {
    private final Transcriber delegate;
    private final Consumer<Throwable> errorHandler;

    ErrorReportingTranscriber(Transcriber delegate, Consumer<Throwable> errorHandler) {
        this.delegate = delegate;
        this.errorHandler = errorHandler;
    }

    @Override
    public void transcribe(Path sourceFileA, Path sourceFileB, Path destinationFile) {
        try {
            delegate.transcribe(sourceFileA, sourceFileB, destinationFile);
        } catch (RuntimeException ex) {
            // The handler runs before the rethrow, so callers still receive the original
            // exception; an Error skips the handler entirely.
            errorHandler.accept(ex);
            throw ex;
        }
    }

    @Override
    public String getName() {
        return delegate.getName();
    }

    @Override
    public String getModelName() {
        return delegate.getModelName();
    }
}
