/*
 * Builds a SystemInfoApi from a StatusService that combines four sources: a ModuleDescriptor,
 * LicenseInfo over a LicenseComponent, the TelephonyHost user service and a SystemInfoProvider.
 * Each info action is then read back from that API. The licence component is filled before the API
 * is built. The descriptor's account id is set only at the end, so the current-user action is
 * checked both without and with a signed-in account.
 */
package de.zendalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.starface.pbx.starfaceconfig.PbxConfigurationService;

import de.starface.license.manager.LicenseComponent;
import de.starface.license.manager.ws.beans.license.License;
import de.starface.license.manager.ws.beans.license.LicenseToken;
import de.starface.license.manager.ws.beans.license.Registration;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The system, licensee, module and user info actions over the host's licence, setup and account data. */
class SystemInfoApiTest {

    @Test
    void readsSystemLicenseeModuleAndUserInfo() {
        TelephonyHost telephony = new TelephonyHost();
        ModulesHost host = new ModulesHost();
        // Version 4 and the instance name Core-1 given here are what getModuleInfo reports below.
        ModuleEnvironment env = host.env(host.instance(host.module("Core", 4), "Core-1", true));
        LicenseComponent licenses = new LicenseComponent();
        // This is the only server licence set, so the key and the VM and appliance flags below
        // come from it.
        licenses.setServerLicense(new License("SRV-123", "PBX Server VM Edition", "server", null, null, List.of()), false);
        // The first limit, 10, is reported as userMax, while userUsed counts the host's two
        // created users.
        licenses.setUserLimits(10, 5);
        licenses.setLicenseToken(new LicenseToken(new Registration("Example Ltd", "Main St 1", "76131", "Karlsruhe",
                "BW", "DE", "info@example.com", null, null)));
        ModuleDescriptor descriptor = new ModuleDescriptor(env);
        // LicenseInfo and SystemInfoProvider share the same LicenseComponent, so both see the
        // values set above.
        SystemInfoApi api = new SystemInfoApi(new StatusService(descriptor,
                new LicenseInfo(env.getLogger(), licenses, telephony.personHandler), telephony.userService,
                new SystemInfoProvider(licenses, new PbxConfigurationService())));

        SystemInfo system = api.getStarfaceInfo();
        assertEquals("SRV-123", system.serverLicenseKey);
        assertTrue(system.serverLicenseIsVm);
        assertFalse(system.serverLicenseIsAppliance);
        // The hardware id is taken unchanged from the licence component.
        assertEquals(licenses.getHardwareId(), system.hardwareId);
        // The expected language comes from a separately created PbxConfigurationService, so it
        // follows that class's default setup rather than a fixed value.
        assertEquals(new PbxConfigurationService().setup().getLang().getLanguage(), system.lang);

        LicenseeInfo licensee = api.getStarfaceLicenseeInfo();
        assertEquals("Example Ltd", licensee.licenseeName);
        assertEquals("76131", licensee.licenseeZipcode);
        assertEquals("DE", licensee.licenseeCountry);

        LicenseUsage usage = api.getExtendedStarfaceInfo();
        assertEquals(2, usage.userUsed);
        assertEquals(10, usage.userMax);
        // No update option was set on the licence, so it reads false.
        assertFalse(usage.updateOption);

        assertEquals("Core-1", api.getModuleInfo().moduleInstanceName);
        assertEquals(4, api.getModuleInfo().moduleVersion);

        // The signed-in account is the descriptor's account id; none yet is refused.
        assertThrows(IllegalStateException.class, api::getCurrentAuthUser);
        descriptor.setAccountId(telephony.alice);
        assertEquals(telephony.alice, api.getCurrentAuthUser().getAccountId());
    }
}
