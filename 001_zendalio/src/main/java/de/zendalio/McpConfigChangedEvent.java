/*
 * Payload capturing a configuration after an update: who changed it, the enabled flag, the allowed
 * and trusted-proxy CIDR lists, permissions, and the new update time.
 */
package de.zendalio;

import java.util.List;
import java.util.Map;

import de.zendalio.core.fpevents.FpEvent;

/** Emitted after a successful MCP configuration update. */
@FpEvent("McpConfigChangedEvent")
@ApiModel
public class McpConfigChangedEvent {
    public long timestamp;
    public Integer actorAccountId;
    public String actorName;
    public boolean enabled;
    public List<String> allowedCidrs;
    public boolean trustProxyHeaders;
    public List<String> trustedProxyCidrs;
    public Map<String, String> permissions;
    public long updatedAt;
    /**
     * Boxed so it can be null, unlike updatedAt.
     */
    public Long previousUpdatedAt;
}
