/* Stand-in for the PBX host's resource data handler: the music-on-hold groups, held in memory. */
package de.vertico.starface.persistence.connector;

import com.starface.pbx.staticutils.Defaults;

import de.vertico.starface.persistence.databean.config.MusicOnHoldGroup;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;

public class ResourceDataHandler {
    private final Map<Integer, MusicOnHoldGroup> groups = new ConcurrentSkipListMap<>();

    /** Groups by id; a null name gives all, else names starting with it (or equal to it when prefix is false). */
    public List<MusicOnHoldGroup> getMusicOnHoldGroups(String name, boolean prefix) {
        return groups.values().stream()
                .filter(g -> name == null || (prefix ? g.getName().startsWith(name) : g.getName().equals(name)))
                .collect(Collectors.toList());
    }

    public MusicOnHoldGroup getMusicOnHoldGroupById(int id) {
        return groups.get(id);
    }

    /** Stores the group and makes its directory; refuses a name another group has. */
    public boolean saveMusicOnHoldGroup(MusicOnHoldGroup group) {
        if (groups.values().stream().anyMatch(g -> g.getId() != group.getId() && g.getName().equals(group.getName()))) {
            return false;
        }
        File directory = new File(Defaults.Asterisk.MUSIC_ON_HOLD_DIR, group.getDirectory());
        if (!directory.mkdirs() && !directory.isDirectory()) {
            return false;
        }
        groups.put(group.getId(), group);
        return true;
    }

    public void deleteMusicOnHoldGroup(int id) {
        groups.remove(id);
    }
}
