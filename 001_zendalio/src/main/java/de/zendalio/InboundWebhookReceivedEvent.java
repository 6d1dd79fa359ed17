/*
 * Payload for a received inbound webhook: its id, name and data as string pairs.
 */
package de.zendalio;

import java.util.Map;

import de.zendalio.core.fpevents.FpEvent;

@FpEvent("InboundWebhookReceivedEvent")
@ApiModel
public class InboundWebhookReceivedEvent {
    public String webhookId;
    public String webhookName;
    public Map<String, String> data;
}
