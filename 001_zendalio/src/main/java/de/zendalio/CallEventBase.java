/*
 * Public fields shared by call-related event payloads, identifying the call, both parties by name,
 * number and account id, and the call direction.
 */
package de.zendalio;

@ApiModel
public abstract class CallEventBase {
    public String callId;
    public long startTime;
    public String callerName;
    public String calleeName;
    public int calleeAccountId;
    public String callerNumber;
    public String calledNumber;
    public int callerAccountId;
    public String channel;
    public String instanceId;
    public boolean incoming;
}
