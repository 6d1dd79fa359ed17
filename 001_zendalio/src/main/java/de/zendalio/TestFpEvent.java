/*
 * Minimal event data registered as TestFpEvent, holding an id and data.
 */
package de.zendalio;

import de.zendalio.core.fpevents.FpEvent;

@SerializedData
@FpEvent("TestFpEvent")
public class TestFpEvent {
    public String id;
    public String data;
}
