package de.zendalio;

import callhandling.dataaccesslayer.events.MusicOnHoldChangedEvent;
import callhandling.dataaccesslayer.events.MusicOnHoldRemovedEvent;

import com.starface.pbx.staticutils.Defaults;

import de.starface.callhandling.configurationmodel.api.ConfigurationModelApi;
import de.vertico.starface.helpers.MusicOnHoldConfWriter;
import de.vertico.starface.persistence.connector.CATConnectorPGSQL;
import de.vertico.starface.persistence.connector.NextIdRepository;
import de.vertico.starface.persistence.connector.ResourceDataHandler;
import de.vertico.starface.persistence.databean.config.MusicOnHoldGroup;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class can be used to add, list and delete music on hold groups.
 * All these changes are applied to the Asterisk configuration immediately.
 */
@Component
public class MusicOnHoldManager {

    private final CATConnectorPGSQL connector;
    private final ConfigurationModelApi configApi;
    private final ModuleLogger logger;
    private final MusicOnHoldConfWriter confWriter;
    private final NextIdRepository nextIdRepository;
    private final ResourceDataHandler resourceHandler;
    private final EventDispatcher eventDispatcher;

    // Group name to use when creating a moh without a specific name
    private final String defaultGroupName;

    @Autowired
    public MusicOnHoldManager(CATConnectorPGSQL connector, ConfigurationModelApi configApi, ModuleLogger logger,
            ModuleDescriptor moduleIdentification, MusicOnHoldConfWriter confWriter, NextIdRepository nextIdRepository,
            ResourceDataHandler resourceHandler, EventDispatcher eventDispatcher) {
        this.connector = connector;
        this.configApi = configApi;
        this.logger = logger;
        this.confWriter = confWriter;
        this.nextIdRepository = nextIdRepository;
        this.resourceHandler = resourceHandler;
        this.eventDispatcher = eventDispatcher;
        // The module name in sanitized form, e.g. "a / b-c" becomes "a_b_c". It prefixes every
        // group this manager creates.
        defaultGroupName = sanitizeName(moduleIdentification.getModuleName());
    }

    public MusicOnHoldManager(ModuleEnvironment context) {
        this.connector = context.getBean(CATConnectorPGSQL.class);
        this.configApi = context.getBean(ConfigurationModelApi.class);
        this.logger = context.getLogger();
        this.confWriter = context.getBean(MusicOnHoldConfWriter.class);
        this.nextIdRepository = context.getBean(NextIdRepository.class);
        this.resourceHandler = context.getBean(ResourceDataHandler.class);
        this.eventDispatcher = new EventDispatcher(context);
        defaultGroupName = sanitizeName(new ModuleDescriptor(context).getModuleName());
    }

    /**
     * Find a group by its id.
     * 
     * @return the matching group or null
     */
    public MusicOnHoldEntry findById(int id) {
        // Loads all groups and filters them in memory.
        return queryGroups(null).stream().filter(r -> r.id == id).findFirst().orElse(null);
    }

    /**
     * Find a group by its name.
     * 
     * @return the matching group or null
     */
    public MusicOnHoldEntry findByName(String name) {
        // Results of the name query are filtered again for an exact name match.
        return queryGroups(name).stream().filter(r -> StringUtils.equals(r.name, name)).findFirst().orElse(null);
    }

    /**
     * List the groups queried by the default group name of this module.
     * 
     * @return groups of this module
     */
    public List<MusicOnHoldEntry> listDefaultGroups() {
        return queryGroups(defaultGroupName);
    }

    /**
     * List all groups - belonging to this module or other.
     * 
     * @return all groups
     */
    public List<MusicOnHoldEntry> listAllGroups() {
        return queryGroups(null);
    }

    /**
     * Create a named group prefixed with the name of the underlying module.
     * 
     * @param name the group name to append to the module name
     */
    public boolean createGroup(String name) {
        if (StringUtils.isBlank(name)) {
            logger.error("Name is blank");
            return false;
        }
        // The group name becomes the default name, "_" and the sanitized name. For example, module
        // "Foo" with "on hold" gives "Foo_on_hold". A name of only symbols like "!!" gives "Foo_".
        return addGroup(defaultGroupName + "_" + sanitizeName(name));
    }

    /**
     * Remove a group by id.
     * 
     * @param id the group's id
     */
    public void removeGroup(int id) {
        deleteGroup(id);
    }

    /**
     * Create a new Moh group if no group with default name exists yet.
     */
    public void ensureDefaultGroup() {
        // Creates the default group only if no exact match exists, so repeated calls add no
        // duplicates.
        if (findByName(defaultGroupName) == null) {
            logger.trace("Init default moh group");
            addGroup(defaultGroupName);
        }
    }

    /**
     * Return the directory of the default moh group.
     * 
     * @return directory of the default group
     */
    public String getDirectory() {
        // The path is built from the default name and is not read from the stored group.
        return new File(Defaults.Asterisk.MUSIC_ON_HOLD_DIR, defaultGroupName).getAbsolutePath();
    }

    public void writeConfig() {
        // regenerate the music on hold configuration file
        confWriter.writeConf();
    }

    private List<MusicOnHoldEntry> queryGroups(String name) {
        return resourceHandler.getMusicOnHoldGroups(name, true).stream().map(MusicOnHoldEntry::new)
                .collect(Collectors.toList());
    }

    /**
     * Create a new MusicOnHold group and regenerate the configuration file.
     *
     * @param name The desired group name
     */
    private boolean addGroup(String name) {
        if (StringUtils.isBlank(name)) {
            logger.error("Name is blank");
            return false;
        }

        // Sanitizing again changes nothing for names from createGroup, since the result already
        // contains only word characters.
        name = sanitizeName(name);
        MusicOnHoldGroup group = new MusicOnHoldGroup(resourceHandler, connector, configApi);
        group.setName(name);
        // The id is taken from the repository before saving. It is also used in the event below.
        group.setId(nextIdRepository.getNextMusicOnHoldId());

        logger.debug("Adding " + name + "(" + group.getId() + ")");

        // If saving fails, no event is sent and the configuration is not rewritten.
        if (!resourceHandler.saveMusicOnHoldGroup(group)) {
            logger.error("Error while adding group " + name);
            return false;
        }

        // Listeners are notified first, then the configuration file is regenerated.
        eventDispatcher.dispatch(new MusicOnHoldChangedEvent(group.getId()));

        writeConfig();
        return true;
    }


    /**
     * Remove the given MusicOnHold group from the configuration and regenerate the configuration file.
     * Elements with id<2 are not allowed for delete
     * 
     * @param id The groups id 
     */
    public void deleteGroup(int id) {
        // Ids 0 and 1 and negative ids are never deleted.
        if (id < 2) {
            logger.trace("Can't delete moh with id " + id);
            return;
        }
        MusicOnHoldGroup group = resourceHandler.getMusicOnHoldGroupById(id);
        if (group == null) {
            logger.trace("No moh with id " + id + " to delete.");
            return;
        }
        logger.debug("Removing " + group.getName() + "(" + group.getId() + ")");
        // The database entry is removed before the directory. A failed directory deletion is only
        // logged, and the event and config rewrite still follow.
        resourceHandler.deleteMusicOnHoldGroup(id);
        File groupDirectory = new File(Defaults.Asterisk.MUSIC_ON_HOLD_DIR, group.getDirectory());
        logger.trace("Deleting directory: " + groupDirectory);
        try {
            FileUtils.deleteDirectory(groupDirectory);
        } catch (IOException e) {
            logger.errorException(e);
        }
        eventDispatcher.dispatch(new MusicOnHoldRemovedEvent(id));
        writeConfig();
    }

    /**
     * Replace slashes, whitespace and dashes with underscores, remove all other non-word
     * characters and collapse repeated underscores.
     *
     * @param name The string to sanitize
     * @return The sanitized string containing only letters, digits and underscores.
     */
    private String sanitizeName(String name) {
        // Slashes, whitespace and dashes become "_" before the \W removal, otherwise they would be
        // dropped. For example, "a / b-c" becomes "a___b_c" and then "a_b_c". A null name throws.
        return name.replaceAll("[/\\s-]", "_").replaceAll("\\W", "").replaceAll("_+", "_");
    }
}
