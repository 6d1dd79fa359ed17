package de.zendalio;

import java.util.function.Consumer;

/**
 * Decorator that wraps an {@link SttClient} with a shared {@link Consumer}
 * hook fired whenever {@link #start(int, TranscriptListener)} throws or a
 * streaming {@link TranscriptListener#onError(int, Throwable)} is delivered.
 * <p>
 * Audio transmission itself stays thin (just delegates) — there's no
 * try/catch around {@code send} because errors surface via the listener
 * asynchronously.
 */
public final class ErrorHandlingSttClient implements SttClient {

    private final SttClient delegate;
    private final Consumer<Throwable> errorHandler;

    /**
     * Neither argument is checked. A null handler only fails once an error actually occurs.
     */
    public ErrorHandlingSttClient(SttClient delegate, Consumer<Throwable> errorHandler) {
        this.delegate = delegate;
        this.errorHandler = errorHandler;
    }

    @Override
    public void start(int channels, TranscriptListener listener)
        throws TranscriptionException {
        try {
            // The wrapper is passed even for a null listener, so the error handler still sees
            // streaming errors.
            delegate.start(channels, new ListenerWrapper(listener));
        } catch (TranscriptionException | RuntimeException ex) {
            // The handler sees the failure first, then the same exception is rethrown unchanged.
            errorHandler.accept(ex);
            throw ex;
        }
    }

    @Override
    public void send(int channel, byte[] wavBytes) {
        delegate.send(channel, wavBytes);
    }

    @Override
    public void close() {
        delegate.close();
    }

    @Override
    public String getName() {
        return delegate.getName();
    }

    @Override
    public String getDetails() {
        return delegate.getDetails();
    }

    /**
     * Forwards every transcript callback to the inner listener (when non-null)
     * and additionally fires the error handler on errors. We don't forward
     * {@code onPartial/onFinal} into the consumer.
     */
    private final class ListenerWrapper implements TranscriptListener {
        private final TranscriptListener inner;
        ListenerWrapper(TranscriptListener inner) { this.inner = inner; }

        @Override
        public void onPartial(StreamingTranscript partial) {
            if (inner != null) inner.onPartial(partial);
        }

        @Override
        public void onFinal(StreamingTranscript finalEvent) {
            if (inner != null) inner.onFinal(finalEvent);
        }

        @Override
        public void onError(int channel, Throwable error) {
            // Runs before the inner listener. If the handler throws, the inner listener is not
            // called.
            errorHandler.accept(error);
            if (inner != null) inner.onError(channel, error);
        }
    }
}
