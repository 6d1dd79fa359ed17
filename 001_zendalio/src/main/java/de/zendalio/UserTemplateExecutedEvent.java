/*
 * Payload reporting a template run over several user accounts, listing the account ids, whether
 * admins were included, and whether an event, a timer or a manual action started it.
 */
package de.zendalio;

import java.util.List;

import de.zendalio.core.fpevents.FpEvent;

/** Wird nach Ausführung eines Templates für mehrere Nutzer ausgelöst. */
@FpEvent("UserTemplateExecutedEvent")
@ApiModel
public class UserTemplateExecutedEvent {
    public String templateId;
    public String templateName;
    public List<Integer> accountIds;
    public boolean includeAdmins;
    public UserTemplateTrigger trigger;
    public String timerName;

    public enum UserTemplateTrigger {
        EVENT,
        TIMER,
        MANUAL
    }
}
