/*
 * Plain event data registered as ExecuteShieldKnownControllers: a version, request and target ids,
 * two timestamps, requester and payload.
 */
package de.zendalio;

import de.zendalio.core.fpevents.FpEvent;

@SerializedData
@FpEvent("ExecuteShieldKnownControllers")
public class ExecuteShieldKnownControllers {
    public Integer v;
    public String requestId;
    public String targetModuleId;
    public Long issuedAt;
    public Long publishedAt;
    public String requestedBy;
    public String payload;
}
