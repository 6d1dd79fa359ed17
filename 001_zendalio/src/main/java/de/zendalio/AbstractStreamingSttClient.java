package de.zendalio;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * Base for streaming STT over WebSocket, one socket per channel.
 * <p>
 * Implementations supply the endpoint ({@link #buildRequest}), how to ship
 * audio ({@link #sendAudio}) and how to parse incoming events
 * ({@link #handleMessage}); this base owns the open/reconnect/close lifecycle
 * and emits transcripts straight to the listener.
 * <p>
 * Reconnect: a failed socket is retried with exponential backoff. A rejected
 * handshake whose HTTP code is in {@code AUTH_FAILURE_CODES} is NOT retried.
 */
public abstract class AbstractStreamingSttClient implements SttClient {

    // One shared client for all instances, reused across reconnects.
    private static volatile OkHttpClient SHARED_HTTP_CLIENT;

    /**
     * Lazily builds the single client with double-checked locking. The volatile field lets threads
     * that skip the lock still see a fully built client.
     */
    private static OkHttpClient getSharedHttpClient() {
        OkHttpClient c = SHARED_HTTP_CLIENT;
        if (c == null) {
            synchronized (AbstractStreamingSttClient.class) {
                // Re-read under the lock so two racing first callers build only one client.
                c = SHARED_HTTP_CLIENT;
                if (c == null) {
                    c = new OkHttpClient.Builder()
                        .connectTimeout(15, TimeUnit.SECONDS)
                        // Ping/pong keepalive.
                        .pingInterval(10, TimeUnit.SECONDS)
                        // WebSocket reads block until data arrives — no read
                        // timeout.
                        .readTimeout(0, TimeUnit.MILLISECONDS)
                        .build();
                    // Published only after build() returns, so a reader of the volatile field
                    // never sees a half-configured client.
                    SHARED_HTTP_CLIENT = c;
                }
            }
        }
        return c;
    }

    // Reconnect schedule: 1s, 2s, 4s, 8s, 15s (capped) → 5 tries within the
    // first 30s of an outage, in its own single-thread scheduler (kept off the
    // shared client's pool).
    private static final ScheduledExecutorService RECONNECT_SCHEDULER =
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "streaming-stt-reconnect");
            // Daemon thread, so a pending reconnect never keeps the JVM alive on its own.
            t.setDaemon(true);
            return t;
        });
    private static final int MAX_RECONNECT_ATTEMPTS = 5;
    private static final long INITIAL_RECONNECT_DELAY_MS = 1000L;
    private static final long MAX_RECONNECT_DELAY_MS = 15000L;

    // Handshake HTTP codes that mean the credential was rejected — retrying
    // would only present the same credential again.
    private static final Set<Integer> AUTH_FAILURE_CODES = Set.of(401, 402, 403);

    protected final OkHttpClient httpClient;
    protected final ModuleLogger logger;

    // Mutable volatile socket reference (the replacement after a reconnect
    // must be visible to all send-threads).
    private static final class ChannelState {
        final int index;
        volatile WebSocket ws;
        /**
         * Counts consecutive reconnect attempts. Only onOpen resets it to 0.
         */
        final AtomicInteger reconnectAttempts = new AtomicInteger(0);
        ChannelState(int i) { this.index = i; }
    }

    /**
     * Filled only by start(). A channel's position in this list equals its index, which send() and
     * getSocket() rely on.
     */
    private final List<ChannelState> channels = new ArrayList<>();
    private volatile TranscriptListener listener;
    private final AtomicBoolean closed = new AtomicBoolean(false);

    protected AbstractStreamingSttClient(ModuleLogger logger) {
        this.logger = logger;
        // Use the process-wide shared OkHttpClient so all clients and
        // reconnects share its dispatcher and connection pool.
        this.httpClient = getSharedHttpClient();
    }

    @Override
    public final void start(int channels, TranscriptListener listener) throws TranscriptionException {
        // Set before any socket opens so events from the first socket already reach the listener.
        this.listener = listener;
        onStart();
        for (int i = 0; i < channels; i++) {
            ChannelState cs = new ChannelState(i);
            this.channels.add(cs);
            // If connect throws, start aborts with earlier channels already added. close() still
            // closes their sockets.
            connect(cs);
        }
    }

    private void connect(ChannelState cs) throws TranscriptionException {
        Request request = buildRequest(cs.index);
        WebSocket socket = httpClient.newWebSocket(
            request,
            new ChannelListener(cs)
        );
        // Replaces the channel's socket. send() and getSocket() use the new one from here on.
        cs.ws = socket;
        // A close() that ran while this socket was opening did not see it, so it is closed here.
        if (closed.get()) closeSocket(socket);
    }

    @Override
    public final void send(int ch, byte[] wavBytes) {
        if (closed.get()) return;
        // Closed client, out-of-range channel, empty audio and a missing socket all drop the slice
        // silently instead of throwing.
        if (ch < 0 || ch >= channels.size()) return;
        if (wavBytes == null || wavBytes.length == 0) return;
        ChannelState cs = channels.get(ch);
        WebSocket s = cs.ws;
        if (s == null) return; // no socket yet — drop
        try {
            sendAudio(s, wavBytes);
        } catch (Exception e) {
            logger.error("[streaming-stt] send failed on channel " + ch);
            logger.logError(e);
        }
    }

    @Override
    public final void close() {
        // Only the first call closes sockets. The flag also stops later reconnects and failure
        // reports.
        if (!closed.compareAndSet(false, true)) return;
        for (ChannelState cs : channels) {
            if (cs.ws == null) continue;
            try {
                closeSocket(cs.ws);
            } catch (Exception ignored) {
                // best-effort at shutdown
            }
        }
    }

    private void scheduleReconnect(ChannelState cs) {
        if (closed.get()) return;
        // Also incremented when connect itself throws (via the catch below), so a channel that
        // never opens gets 5 tries in total.
        int attempt = cs.reconnectAttempts.incrementAndGet();
        if (attempt > MAX_RECONNECT_ATTEMPTS) {
            logger.error("[streaming-stt] channel " + cs.index
                + " giving up after " + MAX_RECONNECT_ATTEMPTS + " reconnect attempts");
            return;
        }
        // Doubles per attempt, capped: attempt 1 → 1000 ms, 2 → 2000, 3 → 4000, 4 → 8000, 5 →
        // min(15000, 16000) = 15000. Attempt is at most 5 here, so the shift stays small.
        long backoffMs = Math.min(
            MAX_RECONNECT_DELAY_MS,
            INITIAL_RECONNECT_DELAY_MS * (1L << (attempt - 1))
        );
        logger.info("[streaming-stt] channel " + cs.index
            + " scheduling reconnect #" + attempt + " in " + backoffMs + "ms");
        RECONNECT_SCHEDULER.schedule(
            () -> {
                if (closed.get()) return;
                try {
                    // Only starts the handshake. A rejected handshake arrives later in onFailure,
                    // which schedules the next try itself.
                    connect(cs);
                } catch (Exception e) {
                    logger.error("[streaming-stt] channel " + cs.index + " reconnect failed");
                    logger.logError(e);
                    scheduleReconnect(cs);
                }
            },
            backoffMs,
            TimeUnit.MILLISECONDS
        );
    }

    // ── Provider hooks ──────────────────────────────────────────────────

    protected void onStart() throws TranscriptionException {
    }

    /** Endpoint + auth headers for a channel's (re)connect. */
    protected abstract Request buildRequest(int channel) throws TranscriptionException;

    /** Ship one audio segment. */
    protected abstract void sendAudio(WebSocket ws, byte[] wavBytes);

    /** Parse one incoming frame and emit via {@link #emitPartial}/{@link #emitFinal}. */
    protected abstract void handleMessage(int channel, String text) throws Exception;

    protected void closeSocket(WebSocket ws) {
        // 1000 is the WebSocket normal-closure code.
        ws.close(1000, "done");
    }

    // ── Helpers for providers ───────────────────────────────────────────

    /** Current socket for a channel (or null) — for replies. */
    protected final WebSocket getSocket(int channel) {
        // An out-of-range channel yields null rather than an exception.
        return (channel >= 0 && channel < channels.size()) ? channels.get(channel).ws : null;
    }

    /** Channel owning {@code ws}, or null if it is no live socket of this provider. */
    protected final Integer findChannelIndex(WebSocket ws) {
        for (ChannelState ch : channels) {
            // Identity comparison, so a socket replaced by a reconnect no longer matches any
            // channel.
            if (ch.ws == ws) return ch.index;
        }
        return null;
    }

    protected void emitPartial(int channel, String text, double start, double end, double confidence) {
        TranscriptListener l = listener;
        if (l == null) return;
        // Null or blank text is dropped, so listeners never receive empty transcripts.
        if (text == null || text.isBlank()) return;
        l.onPartial(new StreamingTranscript(channel, text, start, end, confidence, false));
    }

    protected void emitFinal(int channel, String text, double start, double end, double confidence) {
        TranscriptListener l = listener;
        if (l == null) return;
        if (text == null || text.isBlank()) return;
        l.onFinal(new StreamingTranscript(channel, text, start, end, confidence, true));
    }

    private void reportError(int channel, Throwable t) {
        TranscriptListener l = listener;
        if (l != null) l.onError(channel, t);
    }

    // ── WebSocket listener ──────────────────────────────────────────────

    private final class ChannelListener extends WebSocketListener {
        private final ChannelState channel;
        ChannelListener(ChannelState channel) { this.channel = channel; }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // Successful (re)connect — reset the backoff counter.
            channel.reconnectAttempts.set(0);
            logger.info("[streaming-stt] channel " + channel.index + " connected");
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            handleText(text);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            // Binary frames are handled as UTF-8 text.
            handleText(bytes.utf8());
        }

        private void handleText(String text) {
            try {
                // Parse errors are logged and swallowed so they do not propagate into OkHttp's
                // reader thread.
                handleMessage(channel.index, text);
            } catch (Exception e) {
                logger.error("[streaming-stt] message parse failed on channel " + channel.index);
                logger.logError(e);
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            // After close(), failures from sockets being torn down are neither reported nor
            // retried.
            if (closed.get()) return;
            // 0 means no HTTP response, i.e. a socket-level failure. 0 is not an auth code, so
            // such failures are retried.
            int code = response != null ? response.code() : 0;
            logger.error("[streaming-stt] channel " + channel.index
                + " failed" + (code > 0 ? " (HTTP " + code + ")" : ""));
            logger.logError(t);
            // Surface the real handshake status (e.g. 401) to the listener.
            // Socket-level failures keep their throwable.
            reportError(channel.index,
                code > 0 ? new TranscriptionException("Streaming handshake rejected with HTTP " + code, code, t) : t);
            // Auth / payment failures are terminal — reconnecting won't help,
            // it would only re-present the same credential.
            if (AUTH_FAILURE_CODES.contains(code)) {
                logger.error("[streaming-stt] channel " + channel.index
                    + " not reconnecting: provider rejected the credential");
                return;
            }
            scheduleReconnect(channel);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answers the server's close with code 1000. Only onFailure schedules reconnects, so a
            // server-initiated close is not retried.
            webSocket.close(1000, null);
        }
    }
}
