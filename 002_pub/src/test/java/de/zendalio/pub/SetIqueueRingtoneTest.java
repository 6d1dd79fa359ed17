/*
 * Runs SetIqueueRingtone against a context holding one ModuleBusinessObject, with a temporary
 * directory as the resource dir. It reads back the ring tone settings stored under the caller's
 * channel name. A file present in the resources gives port 80, the given IP address and the file's
 * absolute path; a missing file stores nothing for its channel.
 */
package de.zendalio.pub;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.callhandling.model.asterisk.CustomizedRingToneSettings;
import de.vertico.starface.module.core.runtime.RuntimeEnvironmentImpl;
import de.vertico.starface.module.core.runtime.log.LogComponent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The host function SetIqueueRingtone on a call: ring tone settings for the caller's channel.
 */
class SetIqueueRingtoneTest {

    @Test
    void setsTheRingtoneOfTheCallersChannelWhenTheResourceExists(@TempDir Path resources) throws Exception {
        Files.writeString(resources.resolve("queue.wav"), "RIFF");
        ModuleBusinessObject moduleBo = new ModuleBusinessObject();
        GenericApplicationContext host = new GenericApplicationContext();
        host.registerBean(ModuleBusinessObject.class, () -> moduleBo);
        host.refresh();
        // No InvocationInfo is passed; the resource dir and caller channel are set on the
        // environment afterwards.
        RuntimeEnvironmentImpl env = new RuntimeEnvironmentImpl(null, new LogComponent().getLogger("ringtone"), host);
        env.setResourceDir(resources.toFile());
        env.setCallerChannelName("SIP/4711-0001");

        SetIqueueRingtone function = new SetIqueueRingtone();
        function.ringtoneFile = "queue.wav";
        function.eth0IpAddress = "127.0.0.1";
        function.execute(env);

        CustomizedRingToneSettings settings = moduleBo.ringToneSettings.get("SIP/4711-0001");
        // The test never sets port 80, so that value comes from SetIqueueRingtone; the file is
        // stored as an absolute path inside the resource dir.
        assertEquals(List.of(80, "127.0.0.1", new File(resources.toFile(), "queue.wav").getAbsolutePath()),
                List.of(settings.getPort(), settings.getRingToneDomainName(), settings.getRingToneFile()));

        // a resource the module lacks leaves the channel's ring tone alone
        function.ringtoneFile = "missing.wav";
        // A new channel name shows that the missing file added no entry at all, rather than
        // overwriting the first one.
        env.setCallerChannelName("SIP/4711-0002");
        function.execute(env);
        assertEquals(Set.of("SIP/4711-0001"), moduleBo.ringToneSettings.keySet());
        host.close();
    }
}
