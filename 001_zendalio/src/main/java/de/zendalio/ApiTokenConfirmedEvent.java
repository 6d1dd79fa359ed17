/*
 * Public-field record tagged @FpEvent that carries a token confirmation with its email, client
 * address, user agent and validity end.
 */
package de.zendalio;

import de.zendalio.core.fpevents.FpEvent;

@FpEvent("ApiTokenConfirmedEvent")
@SerializedData
public class ApiTokenConfirmedEvent {
    public long timestamp;
    public String tokenId;
    public String tokenLabel;
    public String email;
    public String remoteAddr;
    public String userAgent;
    public long validUntil;
}
