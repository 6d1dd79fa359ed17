/*
 * Registers the licence beans on the host context, builds an environment for a "licence" module
 * instance, and wires a LicenseController from LicenseService, LicenseStatusService,
 * OnlineLicenseLoader and LicenseFactory2. JUnit creates a new test instance per test, so each
 * test gets its own host and controller. The tests cover validateLicense per seed, setLicense and
 * getLicense, refused NFR actions, a reload against a local licence server, the formatter's texts
 * for built LicenseState values, and LicenseCheckTask on a stored bad key.
 */
package de.zendalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.starface.pbx.starfaceconfig.PbxConfigurationService;

import de.starface.core.component.security.jwt.JwtVerifierComponent;
import de.starface.license.manager.LicenseComponent;
import de.vertico.starface.persistence.connector.HostDirectory;
import de.vertico.starface.persistence.connector.PersonAndAccountHandler;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.LicenseServerStandIn;

/**
 * The licence commands on their beans, and the licence details rendered for states built behind the check.
 */
class LicenseTest {

    private final ModulesHost host = new ModulesHost();
    private final ModuleEnvironment env;
    private final LicenseController controller;

    LicenseTest() {
        // Registered on the host context before the environment and services below are created.
        host.context.registerBean(LicenseComponent.class, LicenseComponent::new);
        host.context.registerBean(PbxConfigurationService.class, PbxConfigurationService::new);
        host.context.registerBean(PersonAndAccountHandler.class, () -> new PersonAndAccountHandler(new HostDirectory()));
        env = host.env(host.instance(host.module("licence", 1), "licence-1", true));
        LicenseSource source = new LicenseSource();
        LicenseStatusService status = new LicenseStatusService(env);
        controller = new LicenseController(new LicenseService(env, source, status), status,
                new OnlineLicenseLoader(env), new LicenseFactory2(env, source));
    }

    @Test
    void validateLicenseGivesInvalidLicensesForWrongSeedAndBadDate() {
        LicenseController.ValidateLicenseRequest request = new LicenseController.ValidateLicenseRequest();
        request.moduleLicenseKey = "20241350$" + "0123456789abcdef0123456789abcdef0123456789abcdef0123456";
        // One result per seed, so two seeds, including the empty one, give two licences.
        request.seeds = List.of("wrong-seed", "");
        List<ModuleLicense> licenses = controller.validateLicense(request);
        assertEquals(2, licenses.size());
        assertTrue(licenses.stream().noneMatch(ModuleLicense::isValidKey));
        // An invalid result has 0 users and no expiration date.
        assertTrue(licenses.stream().allMatch(l -> l.getMaxUsers() == 0 && l.getExpirationDate() == null));
    }

    @Test
    void keysTooShortToHoldTheHashAreInvalid() {
        LicenseController.ValidateLicenseRequest request = new LicenseController.ValidateLicenseRequest();
        // Each key is checked with one empty seed, and every one must come back invalid.
        for (String key : List.of("$", "a$", "0")) {
            request.moduleLicenseKey = key;
            request.seeds = List.of("");
            assertFalse(controller.validateLicense(request).get(0).isValidKey(), key);
        }
    }

    @Test
    void reloadOnlineLicenseIsRefusedByTheLicenceServerAndAnswersTheCurrentState() throws Exception {
        // Stores a bad key first so the reload has a known state to compare against.
        String current = controller.setLicense("not-a-licence-key").licenseDetails;
        try (LicenseServerStandIn server = new LicenseServerStandIn(0)) {
            // The property points the online loader at the local server; it is cleared in finally
            // so other tests don't use it.
            System.setProperty(LicenseServerStandIn.LICENSE_URL_PROPERTY, server.baseUrl());
            LicenseController.LicenseInfo info = controller.reloadOnlineModuleLicense();
            // Exactly one request reached the server, shown in the failure message if not.
            assertEquals(1, server.requests().size(), server.requests().toString());
            assertFalse(info.licenseIsValid);
            // A refused reload leaves the details exactly as they were.
            assertEquals(current, info.licenseDetails);
        } finally {
            System.clearProperty(LicenseServerStandIn.LICENSE_URL_PROPERTY);
        }
    }

    @Test
    void setLicenseStoresTheCheckedStateThatGetLicenseReports() {
        LicenseController.LicenseInfo info = controller.setLicense("not-a-licence-key");
        assertEquals("not-a-licence-key", info.licenseKey);
        assertFalse(info.licenseValidKey);
        assertFalse(info.licenseIsValid);
        assertTrue(info.licenseDetails.endsWith("[\u2718] Module license key is invalid"), info.licenseDetails);
        assertEquals(info.licenseDetails, controller.getLicense().licenseDetails);
        // A new LicenseStatusService also reports invalid, so the result is kept in the
        // environment, not only in the controller.
        assertFalse(new LicenseStatusService(env).isLicenseValid());

        // The NFR key cannot be set through setLicense.
        assertThrows(IllegalArgumentException.class, () -> controller.setLicense(SpecialLicenseKeys.NFR));
    }

    @Test
    void nfrFeaturesAndTestTypesNeedAnNfrLicence() throws Exception {
        // Without an NFR licence, setting features fails and no features are stored.
        assertThrows(IllegalStateException.class, () -> controller.setNfrLicenseFeatures(List.of("TRANSCRIPTION")));
        assertTrue(new LicenseStatusService(env).getFeatures().isEmpty());
        NfrLicenseService nfr = new NfrLicenseService(new LicenseStatusService(env),
                new LicenseService(env, new LicenseSource(), new LicenseStatusService(env)), new FingerprintBuilder(env));
        String refused = nfr.applyLicenseType(SpecialLicenseKeys.NFR).toJson();
        // Applying the NFR type is refused with error code 4 in the JSON answer.
        assertTrue(refused.contains("\"error\":4"), refused);
    }

    @Test
    void formatterRendersValidExpiredAndOverLimitStates() {
        LicenseInfoFormatter formatter = new LicenseInfoFormatter();
        // Five licensed users, expiring in 30 days, with feature CHAT.
        ModuleLicense current = license(LocalDate.now().plusDays(30));
        // The arguments are the licence, the revoked flag, 3 used users, a flag and the features;
        // 3 of 5 users and a future expiry give "licensed".
        String valid = formatter.formatLicenseStatus(new LicenseState(current, false, 3, false, List.of("CHAT")), false, false);
        assertTrue(valid.contains("Licensed users: 5\nUsed users: 3\n"), valid);
        assertTrue(valid.endsWith("Features: CHAT\n[\u2714] Module is licensed"), valid);

        // Expired yesterday, so the status points at the expiration date.
        String expired = formatter.formatLicenseStatus(new LicenseState(license(LocalDate.now().minusDays(1)), false, 3, false, List.of()), false, false);
        assertTrue(expired.endsWith("[\u2718] Module is not licensed. Please check the expiration date"), expired);

        // 6 used users exceed the 5 licensed, so the status points at licensed users.
        String overLimit = formatter.formatLicenseStatus(new LicenseState(current, false, 6, false, List.of()), false, false);
        assertTrue(overLimit.endsWith("[\u2718] Module is not licensed. Please check licensed users"), overLimit);

        // The second argument set to true gives the revoked line instead.
        String revoked = formatter.formatLicenseStatus(new LicenseState(current, true, 3, false, List.of()), false, false);
        assertTrue(revoked.endsWith("[\u2718] Module license is revoked"), revoked);
    }

    @Test
    void licenceCheckTaskLeavesAStoredGarbageKeyUnlicensed() {
        // The bad key is stored through the bridge before the task runs, so the task reads it from
        // there.
        env.getBridge().setLicenseKey("garbage");
        new LicenseCheckTask(env, new JwtVerifierComponent(), new LicenseService(env, new LicenseSource(), new LicenseStatusService(env)),
                host.registry, new OnlineLicenseLoader(env)).runCommand();
        LicenseController.LicenseInfo info = controller.getLicense();
        assertFalse(info.licenseIsValid);
        assertTrue(info.licenseDetails.endsWith("[\u2718] Module license key is invalid"), info.licenseDetails);
    }

    private static ModuleLicense license(LocalDate expiry) {
        // A licence built directly, without any key check: five users, the given expiry and
        // feature CHAT.
        return new ModuleLicense("built-behind-the-check", "SRV-1", "hw1", "inst1", 5, expiry, true, List.of("CHAT"));
    }
}
