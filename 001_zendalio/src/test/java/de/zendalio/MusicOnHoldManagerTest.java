/*
 * Checks a music-on-hold manager wired to the host's resource handler, config writer and event
 * dispatcher. The test creates a group from a loose name, makes sure a default group exists, and
 * then checks the group names, the group directory, placeholder resolution and the generated conf
 * file. It then removes the group and checks the host events in the order they were sent. A strong
 * EventBus subscription to the changed and removed event types feeds all events into one queue.
 * The finally block unsubscribes and removes every group still listed, so a failed run leaves none
 * behind.
 */
package de.zendalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import callhandling.dataaccesslayer.events.MusicOnHoldChangedEvent;
import callhandling.dataaccesslayer.events.MusicOnHoldRemovedEvent;

import com.starface.pbx.staticutils.Defaults;

import de.starface.callhandling.configurationmodel.api.ConfigurationModelApi;
import de.vertico.starface.helpers.MusicOnHoldConfWriter;
import de.vertico.starface.persistence.connector.CATConnectorPGSQL;
import de.vertico.starface.persistence.connector.HostDirectory;
import de.vertico.starface.persistence.connector.NextIdRepository;
import de.vertico.starface.persistence.connector.ResourceDataHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
import org.junit.jupiter.api.Test;

/**
 * Music-on-hold groups through the host's resource handler and config writer, with the host events.
 */
class MusicOnHoldManagerTest {

    @Test
    void addsAndRemovesAGroupAndRewritesTheConf() throws Exception {
        ModulesHost host = new ModulesHost();
        // Group names are written to a conf file at a fixed path and to host directories, so a
        // random 8-character suffix keeps each run's groups apart.
        String moduleName = "Hold Music " + UUID.randomUUID().toString().substring(0, 8);
        ModuleEnvironment env = host.env(host.instance(host.module(moduleName, 1), "instance", true));
        ResourceDataHandler resources = new ResourceDataHandler();
        // The same ResourceDataHandler goes to both the conf writer and the manager, so both work
        // on one resource state.
        MusicOnHoldManager manager = new MusicOnHoldManager(new CATConnectorPGSQL(new HostDirectory()), new ConfigurationModelApi(),
                env.getLogger(), new ModuleDescriptor(env), new MusicOnHoldConfWriter(resources), new NextIdRepository(),
                resources, new EventDispatcher(env));
        // The expected group names start with the module name, with spaces turned into
        // underscores: "Hold Music 1a2b3c4d" becomes "Hold_Music_1a2b3c4d".
        String prefix = moduleName.replace(' ', '_');

        LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
        // The subscriber is a method reference held only in a local variable, so it is subscribed
        // strongly; EventBus's plain subscribe keeps a weak reference, which the garbage collector
        // could clear.
        EventSubscriber<Object> subscriber = events::add;
        EventBus.subscribeStrongly(MusicOnHoldChangedEvent.class, subscriber);
        EventBus.subscribeStrongly(MusicOnHoldRemovedEvent.class, subscriber);
        try {
            // The loose name is normalized and prefixed: "on hold / jazz" ends up as prefix +
            // "_on_hold_jazz", as the lookup below expects.
            assertTrue(manager.createGroup("on hold / jazz"));
            manager.ensureDefaultGroup();
            // The second call must add nothing, because the list below must hold exactly two
            // groups.
            manager.ensureDefaultGroup();
            // A blank name is rejected with false rather than an exception.
            assertFalse(manager.createGroup(" "));

            MusicOnHoldEntry jazz = manager.findByName(prefix + "_on_hold_jazz");
            assertEquals(List.of(prefix + "_on_hold_jazz", prefix), manager.listDefaultGroups().stream().map(g -> g.name).toList());
            assertTrue(new File(jazz.dir).isDirectory());
            // %MOH_DEFAULT_DIR% resolves to the absolute path of the default group's folder, which
            // is the host's music-on-hold directory plus the prefix, so the result is that path
            // followed by /hold.wav.
            assertEquals(new File(Defaults.Asterisk.MUSIC_ON_HOLD_DIR, prefix).getAbsolutePath() + "/hold.wav",
                    new ModuleFileService(new ModuleDirectories(env), env.getLogger(), manager).resolvePlaceholders("%MOH_DEFAULT_DIR%/hold.wav"));
            String conf = Files.readString(MusicOnHoldConfWriter.CONF_FILE);
            // The conf section for the group uses files mode and points at the group's directory;
            // conf is passed as the failure message.
            assertTrue(conf.contains("[" + prefix + "_on_hold_jazz]\nmode=files\ndirectory=" + jazz.dir + "\n"), conf);

            manager.removeGroup(jazz.id);
            manager.removeGroup(1); // the host's own groups stay
            assertNull(manager.findById(jazz.id));
            assertFalse(new File(jazz.dir).exists());
            assertFalse(Files.readString(MusicOnHoldConfWriter.CONF_FILE).contains(prefix + "_on_hold_jazz"));

            // Timed polls let events that arrive on another thread still be caught. The expected
            // order is: changed for the new group, one more changed event (from creating the
            // default group), then removed for the jazz group.
            MusicOnHoldChangedEvent added = (MusicOnHoldChangedEvent) events.poll(5, TimeUnit.SECONDS);
            assertEquals(jazz.id, added.getId());
            assertTrue(events.poll(5, TimeUnit.SECONDS) instanceof MusicOnHoldChangedEvent);
            assertEquals(jazz.id, ((MusicOnHoldRemovedEvent) events.poll(5, TimeUnit.SECONDS)).getId());
            // A short final poll confirms that nothing else was sent, including by the second
            // ensureDefaultGroup call and by removeGroup(1).
            assertNull(events.poll(200, TimeUnit.MILLISECONDS));
        } finally {
            EventBus.unsubscribe(MusicOnHoldChangedEvent.class, subscriber);
            EventBus.unsubscribe(MusicOnHoldRemovedEvent.class, subscriber);
            // Removes whatever groups of this module still exist, so the shared conf file and
            // directories do not keep test groups after a failure.
            manager.listDefaultGroups().forEach(g -> manager.removeGroup(g.id));
        }
    }
}
