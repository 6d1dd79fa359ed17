/*
 * Three commands over PhoneNumberService: external numbers as PhoneNumberInfo, internal numbers as
 * ExtensionInfo, and the instance numbers as formatted strings. Each returns the service's list as
 * is, with no filtering or conversion here.
 */
package de.zendalio;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PhoneNumberController {

    private final PhoneNumberService phoneNumberService;

    @Autowired
    public PhoneNumberController(PhoneNumberService phoneNumberService) {
        this.phoneNumberService = phoneNumberService;
    }

    @CoreCommand(command = "GET_EXTERNAL_PHONE_NUMBERS", async = false)
    public List<PhoneNumberInfo> getExternalPhoneNumbers() {
        return phoneNumberService.getExternalNumbers();
    }

    @CoreCommand(command = "GET_INSTANCE_NUMBERS_STRINGS", async = false)
    public List<String> getInstanceNumberStrings() {
        return phoneNumberService.getFormattedNumbers();
    }

    @CoreCommand(command = "GET_INTERNAL_PHONE_NUMBERS", async = false)
    public List<ExtensionInfo> getInternalPhoneNumbers() {
        return phoneNumberService.getInternalNumbers();
    }

}
