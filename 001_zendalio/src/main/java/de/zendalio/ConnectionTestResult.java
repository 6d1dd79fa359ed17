/*
 * Carries the outcome of a connection test. ok and failed fill the same four fields and differ
 * only in the success flag, so latency, model id and message are reported either way.
 */
package de.zendalio;

/** Outcome of a connection test. */
@ApiModel
public class ConnectionTestResult {

    public boolean success;
    public long latencyMs;
    public String modelId;
    public String message;

    public static ConnectionTestResult ok(long latencyMs, String modelId, String message) {
        ConnectionTestResult r = new ConnectionTestResult();
        r.success = true;
        r.latencyMs = latencyMs;
        r.modelId = modelId;
        r.message = message;
        return r;
    }

    public static ConnectionTestResult failed(long latencyMs, String modelId, String message) {
        ConnectionTestResult r = new ConnectionTestResult();
        r.success = false;
        r.latencyMs = latencyMs;
        r.modelId = modelId;
        r.message = message;
        return r;
    }
}
