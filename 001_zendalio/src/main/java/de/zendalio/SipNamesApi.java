/*
 * Unaudited API action GET_SIP_NAMES_CORE returning the SIP usernames from SipUsernameService.
 */
package de.zendalio;

import de.zendalio.api.ApiAction;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SipNamesApi {

    private final SipUsernameService sipNameRepository;

    @Autowired
    public SipNamesApi(SipUsernameService sipNameRepository) {
        this.sipNameRepository = sipNameRepository;
    }

    @ApiAction(name = "GET_SIP_NAMES_CORE", audited = false)
    public List<String> listSipNames() {
        // The service's list is returned as is, with no copy or filtering.
        return sipNameRepository.getSipUsernames();
    }
}
