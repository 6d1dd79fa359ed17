/*
 * Plain event data registered as ExecuteShieldStopAll: a version, request and target ids, a
 * controller key, two timestamps and requester.
 */
package de.zendalio;

import de.zendalio.core.fpevents.FpEvent;

@SerializedData
@FpEvent("ExecuteShieldStopAll")
public class ExecuteShieldStopAll {
    public Integer v;
    public String requestId;
    public String targetModuleId;
    public String controllerKey;
    public Long issuedAt;
    public Long publishedAt;
    public String requestedBy;
}
