package de.zendalio;

import de.zendalio.core.fpevents.FpEvent;

/**
 * Emitted after an MCP tool call completed — successfully, as a tool-level error or as a
 * denied request.
 */
@FpEvent("McpToolCalledEvent")
@ApiModel
public class McpToolCalledEvent {
    public long timestamp;
    public String tokenLabel;
    public String remoteAddr;
    public String tool;
    public String operation;
    public String mode;
    public String effect;
    public boolean destructive;
    public boolean confirmed;
    public long durationMs;
    public int resultChars;
    public McpToolOutcome outcome;
    public String target;
    public String error;

    /**
     * Covers the outcomes named in the class comment, with one DENIED_* value per kind of denial,
     * plus FAILED.
     */
    public enum McpToolOutcome {
        OK, TOOL_ERROR, DENIED_IP, DENIED_TOKEN, DENIED_AUTH_PENDING, DENIED_LICENSE,
        DENIED_TOOL_DISABLED, DENIED_READ_ONLY, DENIED_UNCONFIRMED, FAILED
    }
}
