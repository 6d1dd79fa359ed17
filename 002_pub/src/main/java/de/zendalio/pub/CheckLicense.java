/*
 * Exposes a license check as a private module function: the runtime fills the input fields, calls
 * execute, then reads the licensed output. Execution hands the key, seed suffix, NFR flag and
 * revocation flag to LicenseChecker and stores its boolean answer.
 */
package de.zendalio.pub;

import de.zendalio.LicenseChecker;
import de.vertico.starface.module.core.model.Visibility;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;
import de.vertico.starface.module.core.runtime.annotations.OutputVar;

@Function(name = "CheckLicense", description = "Checks the given license for validity", visibility = Visibility.Private)
public class CheckLicense implements IBaseExecutable {
	@InputVar(label = "Module License Key", description = "License code as entered by the user")
	public String moduleLicenseKey = "";

    @InputVar(label = "Seed Suffix", description = "Seed Suffix")
	public String seedSuffix = "";

	@InputVar(label = "Free NFR license", description = "Whether this module is licensed for NFR-Server licenses")
	public boolean freeNfrLicense = true;

	@InputVar(label = "Check revocation", description = "Whether to check the revocation of this module (Only do this when it's not time critical!)")
	public boolean checkRevocation = true;

	@OutputVar(label = "Module Licensing Status", description = "Whether this module is licensed or not")
	public boolean licensed = false;

	@Override
	public synchronized void execute(IRuntimeEnvironment envInterface) {
        // A new checker is built for every call, so no checker state carries over between
        // executions.
        final LicenseChecker licenseChecker = new LicenseChecker();

		// If checkLicense throws, licensed keeps whatever value it held before this call.
		licensed = licenseChecker.checkLicense(envInterface, moduleLicenseKey, seedSuffix, freeNfrLicense, checkRevocation);
	}
}
