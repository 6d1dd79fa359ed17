/*
 * Drives four controllers against fresh objects or the per-test TelephonyHost and checks what they
 * read back. The network controller is checked for its NAT flag and external IP, and the Asterisk
 * controller for CLI output and the mailbox list. The number resolver is checked for address-book
 * lookups, and the phone number controller for its number lists with availability. The expected
 * values follow from the host's seeded numbers, users, call and address book entry.
 */
package de.zendalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.vertico.starface.helpers.network.LocalNetworkInterfaceComponent;
import de.vertico.starface.persistence.connector.config.ExternalConfigurationService;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Network/NAT settings, the Asterisk CLI, mailboxes, the address book and the phone number lists. */
class TelephonySettingsTest {
    private final TelephonyHost host = new TelephonyHost();

    @Test
    void setsNatAndExternalIpAndReadsThemBack() {
        NetworkInfoController controller = new NetworkInfoController(
                new NetworkSettingsService(new ExternalConfigurationService(), new LocalNetworkInterfaceComponent()));
        NetworkSettingsService.NetworkInfo info = (NetworkSettingsService.NetworkInfo) controller.getStarfaceNetworkInfos();
        assertFalse(info.nat);
        // A fresh configuration service starts with NAT off and an empty external IP.
        assertEquals("", info.externalIp);
        // The loopback address is expected in ngnIps but not in ips, so the two lists are built
        // differently.
        assertTrue(info.ngnIps.contains("127.0.0.1") && !info.ips.contains("127.0.0.1"));

        // Surrounding spaces are trimmed, and setting an external IP also turns NAT on.
        controller.setNatExternalIp(" 127.0.0.1 ");
        info = (NetworkSettingsService.NetworkInfo) controller.getStarfaceNetworkInfos();
        assertEquals("127.0.0.1", info.externalIp);
        assertTrue(info.nat);

        // setNatState switches the flag by itself in both directions.
        controller.setNatState(false);
        assertFalse(((NetworkSettingsService.NetworkInfo) controller.getStarfaceNetworkInfos()).nat);
        controller.setNatState(true);
        assertTrue(((NetworkSettingsService.NetworkInfo) controller.getStarfaceNetworkInfos()).nat);
    }

    @Test
    void runsCliCommandsAndListsMailboxes() {
        AsteriskController controller = new AsteriskController(
                new AsteriskChannelHelper(host.callActions, host.logger, new ModuleBusinessObject()), host.logger, host.voiceboxHandler);
        // A blank command is refused with ApiException.
        assertThrows(ApiException.class, () -> controller.executeAsteriskCliCommand(" "));
        List<String> lines = controller.executeAsteriskCliCommand("core show channels");
        // The output lists both channels of the host's one call, plus the channel and call counts.
        assertTrue(lines.containsAll(List.of("SIP/1001-00000001", "SIP/trunk-00000002", "2 active channels", "1 active calls")));
        // Exactly one command reached callActions, so the blank one was refused before anything
        // was sent.
        assertEquals(1, host.callActions.sentCommands.size());

        // One mailbox per host user, named family name then first name and numbered by internal
        // number.
        assertEquals(List.of("Smith, Alice:1001", "Jones, Bob:1002"), controller.getStarfaceMailboxes().stream()
                .map(box -> box.name + ":" + box.number).collect(Collectors.toList()));
    }

    @Test
    void resolvesNumbersInTheAddressBook() {
        NumberResolver resolver = new NumberResolver(host.logger, new CallerNameResolver(host.addressBook));
        // The dialled form with a 00 prefix finds the entry stored in plus form with spaces, so
        // the two forms are compared after normalising.
        assertEquals("Example Ltd", resolver.resolveNumber("0049721555"));
        // An unknown number and an empty string both raise ApiException rather than returning a
        // value.
        assertThrows(ApiException.class, () -> resolver.resolveNumber("0049721999"));
        assertThrows(ApiException.class, () -> resolver.resolveNumber(""));
    }

    @Test
    void listsNumbersWithTheirAvailability() {
        PhoneNumberController controller = new PhoneNumberController(new PhoneNumberService(host.catConnector));
        // Extension 101 is free because only 100 is assigned to a user.
        assertEquals(List.of("100:false", "101:true"), controller.getExternalPhoneNumbers().stream()
                .map(n -> n.extension + ":" + n.available).collect(Collectors.toList()));
        // 1003 is the only internal number not given to a user or the group.
        assertEquals(List.of("1001:false", "1002:false", "1003:true", "1010:false"), controller.getInternalPhoneNumbers().stream()
                .map(n -> n.extension + ":" + n.available).collect(Collectors.toList()));
        // Instance numbers are the external numbers in plus form, with country and area code.
        assertEquals(List.of("+49721100", "+49721101"), controller.getInstanceNumberStrings());
    }
}
