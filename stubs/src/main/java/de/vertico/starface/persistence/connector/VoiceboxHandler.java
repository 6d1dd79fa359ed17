/* Stand-in for the PBX host's voicebox handler: lists the voiceboxes held in memory. */
package de.vertico.starface.persistence.connector;

import de.vertico.starface.persistence.databean.config.voicebox.VoiceboxListItemBean;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class VoiceboxHandler {
    private final HostDirectory directory;

    public VoiceboxHandler(HostDirectory directory) {
        this.directory = directory;
    }

    /**
     * Voiceboxes whose name or mailbox number contains the filter (blank: all), ordered by
     * "name" or "number" as sortBy says, otherwise by id.
     */
    public List<VoiceboxListItemBean> getVoiceboxList(String filter, String sortBy) {
        Comparator<VoiceboxListItemBean> order = "name".equals(sortBy)
                ? Comparator.comparing(VoiceboxListItemBean::getVoiceboxName)
                : "number".equals(sortBy)
                        ? Comparator.comparing(VoiceboxListItemBean::getMailboxNumber)
                        : Comparator.comparingInt(VoiceboxListItemBean::getId);
        return directory.voiceboxes().stream()
                .filter(v -> filter == null || filter.isBlank()
                        || v.getVoiceboxName().contains(filter) || String.valueOf(v.getMailboxNumber()).contains(filter))
                .sorted(order)
                .collect(Collectors.toList());
    }
}
