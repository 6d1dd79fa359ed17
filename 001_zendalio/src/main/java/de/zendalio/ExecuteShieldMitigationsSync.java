/*
 * Plain event data registered as ExecuteShieldMitigationsSync: a version, request and target ids,
 * a controller key, two timestamps, requester and payload.
 */
package de.zendalio;

import de.zendalio.core.fpevents.FpEvent;

@SerializedData
@FpEvent("ExecuteShieldMitigationsSync")
public class ExecuteShieldMitigationsSync {
    public Integer v;
    public String requestId;
    public String targetModuleId;
    public String controllerKey;
    public Long issuedAt;
    public Long publishedAt;
    public String requestedBy;
    public String payload;
}
