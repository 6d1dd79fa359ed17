/*
 * Event data with public fields only, registered as ApiTokenChallengeSentEvent: a timestamp, token
 * id and label, email, remote address, origin, attempted tool, a sent flag and a reason.
 */
package de.zendalio;

import de.zendalio.core.fpevents.FpEvent;

/**
 * Audit event for token challenge creation attempts.
 */
@SerializedData
@FpEvent("ApiTokenChallengeSentEvent")
public class ApiTokenChallengeSentEvent {
    public enum ApiTokenOrigin {
        MCP,
        AUTH_ENDPOINT
    }

    public long timestamp;
    public String tokenId;
    public String tokenLabel;
    public String email;
    public String remoteAddr;
    public ApiTokenOrigin origin;
    public String attemptedTool;
    public boolean sent;
    public String reason;
}
