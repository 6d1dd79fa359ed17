/*
 * Call-handling function that attaches a custom ringtone to the caller's channel. It resolves the
 * file resource first. Only if that succeeds does it fetch ModuleBusinessObject from the Spring
 * context and register settings naming that file, the given host and port 80.
 */
package de.zendalio.pub;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.callhandling.model.asterisk.CustomizedRingToneSettings;
import de.vertico.starface.module.core.model.VariableType;
import de.vertico.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;
import de.vertico.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;
import org.springframework.context.ApplicationContext;

import java.io.File;

@Function(name = "SetIqueueRingtone", description = "Set ringtone header for an iQueue call", modifiesCalls=true)
public class SetIqueueRingtone extends CallHandlingFunction {

	@InputVar(type=VariableType.FILE_RESOURCE, label="ringtoneFile")
	public String ringtoneFile= null;
	@InputVar(type=VariableType.STRING, label="eth0IpAddress")
	public String eth0IpAddress = "";
	
	@Override
	protected void executeImpl(IAGIRuntimeEnvironment envInterface) throws Exception {
        File ringtone = envInterface.findResourceFile(ringtoneFile);
		// An unresolved resource ends the function quietly, leaving the channel's ringtone
		// settings untouched.
		if (ringtone != null) {
			ApplicationContext ctx = envInterface.springApplicationContext();
			ModuleBusinessObject mbo = ctx.getBean(ModuleBusinessObject.class);
			CustomizedRingToneSettings settings = new CustomizedRingToneSettings();
			settings.setPort(80);
			// The address input is passed through unchanged as the ringtone host, with no format
			// check here.
			settings.setRingToneDomainName(eth0IpAddress);
			settings.setRingToneFile(ringtone.getAbsolutePath());
			// The settings are keyed by the caller's channel name, so they target that channel
			// alone.
			mbo.setCustomRingToneSettingsForChannel(envInterface.getCallerChannelName(), settings);
		}
	}
}
