/*
 * Public-field record tagged @FpEvent("ContactsDeletedEvent") holding only the trigger and timer
 * name.
 */
package de.zendalio;

import de.zendalio.core.fpevents.ExecutionTrigger;
import de.zendalio.core.fpevents.FpEvent;

@FpEvent("ContactsDeletedEvent")
@SerializedData
public class ContactsDeletedEvent {
    public ExecutionTrigger trigger;
    public String timerName;
}
