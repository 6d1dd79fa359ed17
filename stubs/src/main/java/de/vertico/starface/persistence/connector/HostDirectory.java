/*
 * Stand-in for the PBX host's account database: users (with person, numbers and permissions),
 * groups with their members, the host's phone numbers and voiceboxes, held in memory. The
 * host's handlers and business objects stand-ins share one instance.
 */
package de.vertico.starface.persistence.connector;

import de.vertico.starface.persistence.databean.config.voicebox.VoiceboxListItemBean;
import de.vertico.starface.persistence.databean.core.ExtendedUserData;
import de.vertico.starface.persistence.databean.core.GroupData;
import de.vertico.starface.persistence.databean.core.PhoneNumberBeanLite;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

public class HostDirectory {
    private final AtomicInteger ids = new AtomicInteger(1000);
    private final Map<Integer, ExtendedUserData> users = new LinkedHashMap<>();
    private final Map<Integer, GroupData> groups = new LinkedHashMap<>();
    private final List<PhoneNumberBeanLite> internalNumbers = new ArrayList<>();
    private final List<PhoneNumberBeanLite> externalNumbers = new ArrayList<>();
    private final List<VoiceboxListItemBean> voiceboxes = new ArrayList<>();

    /** A new id, unique across persons, accounts, groups, numbers and voiceboxes. */
    public int nextId() {
        return ids.incrementAndGet();
    }

    /** Users by account id. */
    public Map<Integer, ExtendedUserData> users() {
        return users;
    }

    /** Groups by group id. */
    public Map<Integer, GroupData> groups() {
        return groups;
    }

    public List<PhoneNumberBeanLite> internalNumbers() {
        return internalNumbers;
    }

    public List<PhoneNumberBeanLite> externalNumbers() {
        return externalNumbers;
    }

    public List<VoiceboxListItemBean> voiceboxes() {
        return voiceboxes;
    }

    /** Whether a user or group holds the number (compared by id). */
    public boolean isNumberAssigned(PhoneNumberBeanLite number) {
        return Stream.concat(
                        users.values().stream().flatMap(u -> Stream.of(u.getIntPhoneNumber(), u.getExtPhoneNumber())),
                        groups.values().stream().flatMap(g -> Stream.of(g.getIntPhoneNumber(), g.getExtPhoneNumber())))
                .anyMatch(n -> n != null && n.getId() == number.getId());
    }
}
