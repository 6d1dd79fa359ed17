package de.zendalio;

import java.util.List;
import java.util.function.Consumer;

/**
 * Decorator reporting failures of {@link #chat} to the given error handler before rethrowing.
 * Reporting only - the original exception is rethrown untouched.
 */
final class ErrorReportingClient implements LlmClient {

    private final LlmClient delegate;
    private final Consumer<Throwable> errorHandler;

    ErrorReportingClient(LlmClient delegate, Consumer<Throwable> errorHandler) {
        this.delegate = delegate;
        this.errorHandler = errorHandler;
    }

    @Override
    public String chat(String requestBody) throws TranscriptionException {
        try {
            return delegate.chat(requestBody);
        } catch (TranscriptionException | RuntimeException error) {
            // The handler runs before the rethrow. An exception thrown by the handler would
            // replace the original.
            errorHandler.accept(error);
            throw error;
        }
    }

    @Override
    public List<String> listModels() throws TranscriptionException {
        // Listing failures pass through unreported.
        return delegate.listModels();
    }
}
