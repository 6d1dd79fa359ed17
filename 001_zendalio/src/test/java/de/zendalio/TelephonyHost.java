/*
 * Wires the persistence objects and business objects used by the tests to one shared
 * HostDirectory, so a write through one is visible to the others. That covers user creation, group
 * membership and number assignment. The constructor seeds the numbers first, then the users and
 * the group that take them, then one call and one address book entry. Tests read the resulting
 * account and group ids from the final fields. Each instance gets its own directory and call
 * model, so every test that builds one starts from the same state.
 */
package de.zendalio;

import de.starface.bo.GroupBusinessObject;
import de.starface.bo.PermissionBusinessObject;
import de.starface.bo.UserBusinessObject;
import de.starface.bo.UserStateBusinessObject;
import de.starface.bo.license.UserLicenseType;
import de.starface.callhandling.callmodel.Call;
import de.starface.callhandling.callmodel.CallLeg;
import de.starface.callhandling.callmodel.CallModel;
import de.starface.callhandling.enums.ChannelState;
import de.starface.callhandling.model.asterisk.Channel;
import de.starface.ch.processing.ami.impl.ActionSender;
import de.starface.ch.processing.callactions.CallActions;
import de.vertico.starface.module.core.runtime.log.LogComponent;
import de.vertico.starface.persistence.connector.CATConnectorPGSQL;
import de.vertico.starface.persistence.connector.GroupHandler;
import de.vertico.starface.persistence.connector.HostDirectory;
import de.vertico.starface.persistence.connector.PersonAndAccountHandler;
import de.vertico.starface.persistence.connector.VoiceboxHandler;
import de.vertico.starface.persistence.connector.addressbook.AddressBookHandler;
import de.vertico.starface.persistence.databean.config.phone.PhoneBeanLite;
import de.vertico.starface.persistence.databean.core.ExtendedUserData;
import de.vertico.starface.persistence.databean.core.GroupData;
import de.vertico.starface.persistence.databean.core.PhoneNumberBeanLite;

import java.util.List;
import java.util.UUID;

/**
 * A stand-in host with two users (Alice: 1001/+49721100, Bob: 1002), the group "Sales" (1010)
 * holding both, one call between Alice and an external party, one address book entry, and the
 * telephony beans built as the Spring context would.
 */
final class TelephonyHost {
    /**
     * The single backing store: catConnector, the business objects, personHandler, the user
     * service's group handler and state object, and voiceboxHandler all read and write it.
     */
    final HostDirectory directory = new HostDirectory();
    final CATConnectorPGSQL catConnector = new CATConnectorPGSQL(directory);
    final UserBusinessObject userBo = new UserBusinessObject(directory);
    final GroupBusinessObject groupBo = new GroupBusinessObject(directory);
    final PersonAndAccountHandler personHandler = new PersonAndAccountHandler(directory);
    final CallModel callModel = new CallModel();
    final CallActions callActions = new CallActions(callModel);
    final ActionSender actionSender = new ActionSender();
    final AddressBookHandler addressBook = new AddressBookHandler();
    final ModuleLogger logger = new ModuleLogger("telephony-test", new LogComponent());
    /**
     * Tests that need a failing part build their own UserService from these same pieces.
     */
    final UserService userService = new UserService(catConnector, logger, new GroupHandler(directory),
            new PermissionBusinessObject(), personHandler, userBo, new UserStateBusinessObject(directory));
    /**
     * Shares callModel with callActions, so hang-ups act on the call seeded in the constructor.
     */
    final CallHangupService callHangupService = new CallHangupService(actionSender, callActions, callModel, logger);
    final VoiceboxHandler voiceboxHandler = new VoiceboxHandler(directory);

    final int alice;
    final int bob;
    final int salesGroup;
    /**
     * Random for each host; the call legs get their own random ids.
     */
    final UUID callId = UUID.randomUUID();

    TelephonyHost() {
        // Order matters, because users and the group pick these beans by list index: 0 and 1 go to
        // the users and 3 to the group. That leaves 1003, at index 2, free.
        for (String ext : List.of("1001", "1002", "1003", "1010")) {
            directory.internalNumbers().add(new PhoneNumberBeanLite(directory.nextId(), "", "", "", ext));
        }
        // External numbers carry a prefix, a country code and an area code. Index 0 goes to alice,
        // and index 1 stays free.
        for (String ext : List.of("100", "101")) {
            directory.externalNumbers().add(new PhoneNumberBeanLite(directory.nextId(), "00", "49", "721", ext));
        }
        alice = user("Alice", "Smith", "alice", directory.internalNumbers().get(0), directory.externalNumbers().get(0));
        // host.bob gets no external number; user passes the null through to the bean.
        bob = user("Bob", "Jones", "bob", directory.internalNumbers().get(1), null);

        GroupData sales = new GroupData();
        sales.setName("Sales");
        sales.setIntPhoneNumber(directory.internalNumbers().get(3));
        salesGroup = groupBo.createGroup(sales);
        // Membership is added after creation because it needs the group and account ids.
        groupBo.addUsersToGroup(salesGroup, List.of(alice, bob));

        Call call = new Call(callId);
        // The first leg belongs to alice, and its channel name carries her internal number 1001.
        call.addCallLeg(new CallLeg(UUID.randomUUID(), alice, new Channel("SIP/1001-00000001", ChannelState.UP)));
        // The second leg has no account id, so only one side of the call is a host user.
        call.addCallLeg(new CallLeg(UUID.randomUUID(), null, new Channel("SIP/trunk-00000002", ChannelState.UP)));
        callModel.addCall(call);

        // The only address book entry, matched by the number resolver tests.
        addressBook.addEntry("Example Ltd", "+49 721 555");
    }

    /**
     * Creates a USER-licence account with an empty phone bean, then a voicebox on its internal
     * number. intNumber must not be null, since its number is read for the voicebox; extNumber may
     * be null.
     */
    private int user(String firstName, String familyName, String login, PhoneNumberBeanLite intNumber, PhoneNumberBeanLite extNumber) {
        ExtendedUserData user = new ExtendedUserData();
        user.setFirstName(firstName);
        user.setFamilyName(familyName);
        user.setLoginNumber(login);
        user.setPhone(new PhoneBeanLite());
        user.setLicenseType(UserLicenseType.USER);
        user.setIntPhoneNumber(intNumber);
        user.setExtPhoneNumber(extNumber);
        userBo.createUser(user);
        userBo.createVoiceboxForUser(user, intNumber.getPhoneNumber());
        // The id is read back from the bean after createUser has stored it.
        return user.getAccountId();
    }
}
