/*
 * Event data naming a module, its numeric version, a digest string and a timestamp.
 */
package de.zendalio;

import de.zendalio.core.fpevents.FpEvent;

@SerializedData
@FpEvent("ShieldBlocklistStateChangedEvent")
public class ShieldBlocklistStateChangedEvent {
    public String moduleId;
    public long moduleVersion;
    public String digest;
    public long at;
}
