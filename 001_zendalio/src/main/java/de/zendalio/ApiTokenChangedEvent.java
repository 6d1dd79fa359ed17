/*
 * Public-field record tagged @FpEvent("ApiTokenChangedEvent") describing one token change: the
 * actor, the kind from the nested enum, the token, and the email before and after.
 */
package de.zendalio;

import de.zendalio.core.fpevents.FpEvent;

@FpEvent("ApiTokenChangedEvent")
@SerializedData
public class ApiTokenChangedEvent {
    public enum ApiTokenChangeKind {
        CREATED, DELETED, RENAMED, EXPIRY_CHANGED, EMAIL_SET, EMAIL_CHANGED, EMAIL_CLEARED
    }

    public long timestamp;
    public Integer actorAccountId;
    public String actorName;
    public ApiTokenChangeKind change;
    public String tokenId;
    public String tokenLabel;
    public String email;
    public String previousEmail;
}
