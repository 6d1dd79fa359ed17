/*
 * Copies a voicebox list entry's id, name and mailbox number into public fields at construction.
 */
package de.zendalio;

import de.vertico.starface.persistence.databean.config.voicebox.VoiceboxListItemBean;

/**
 * Container for internal Starface VoiceboxBeans: {@link VoiceboxListItemBean}
 */
@DocumentedModel
public class VoiceboxItem {
    public int id;
    public String name;
    public String number;

    /**
     * Leaves id at 0 and both strings null.
     */
    private VoiceboxItem() {}

    public VoiceboxItem(VoiceboxListItemBean entry) {
        this.id = entry.getId();
        this.name = entry.getVoiceboxName();
        this.number = entry.getMailboxNumber();
    }
}
