package de.zendalio;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of a connection test against an AI provider. {@code reachable} means the provider answered
 * HTTP at all; {@code apiKeyLikelyValid} means it did not reject the credential. {@code models} is
 * filled where the provider's listing succeeded.
 */
@ApiModel
public class ProbeResult {

    public boolean reachable;
    public boolean apiKeyLikelyValid;
    /**
     * Stays 0 when no HTTP response arrived.
     */
    public int httpStatus;
    public long latencyMs;
    public List<String> models = new ArrayList<>();
    /** Short user-facing reason on failure. */
    public String error;

    public static ProbeResult success(long latencyMs, int httpStatus, List<String> models, boolean apiKeyLikelyValid) {
        ProbeResult result = new ProbeResult();
        result.reachable = true;
        result.apiKeyLikelyValid = apiKeyLikelyValid;
        result.httpStatus = httpStatus;
        result.latencyMs = latencyMs;
        // Copied, so later changes to the caller's list do not leak in. Null becomes empty, so
        // models is never null here.
        result.models = models == null ? new ArrayList<>() : new ArrayList<>(models);
        return result;
    }

    /**
     * apiKeyLikelyValid is always false and models stays empty. Reachable is set by the caller,
     * e.g. true when a 401 arrived.
     */
    public static ProbeResult failure(long latencyMs, int httpStatus, boolean reachable, String error) {
        ProbeResult result = new ProbeResult();
        result.reachable = reachable;
        result.apiKeyLikelyValid = false;
        result.httpStatus = httpStatus;
        result.latencyMs = latencyMs;
        result.error = error;
        return result;
    }
}
