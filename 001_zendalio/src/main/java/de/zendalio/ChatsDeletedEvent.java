/*
 * Public-field record tagged @FpEvent("ChatsDeletedEvent") holding only the trigger and timer
 * name.
 */
package de.zendalio;

import de.zendalio.core.fpevents.ExecutionTrigger;
import de.zendalio.core.fpevents.FpEvent;

@FpEvent("ChatsDeletedEvent")
@SerializedData
public class ChatsDeletedEvent {
    public ExecutionTrigger trigger;
    public String timerName;
}
