package de.zendalio;

import de.vertico.starface.persistence.connector.CATConnectorPGSQL;
import de.vertico.starface.persistence.databean.core.PhoneNumberBeanLite;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Lists the platform's internal and external phone numbers, each marked whether it is still free
 * (not held by a user or group).
 */
@Component
public class PhoneNumberService {
    private final CATConnectorPGSQL catConnector;

    @Autowired
    public PhoneNumberService(CATConnectorPGSQL catConnector) {
        this.catConnector = catConnector;
    }

    public List<PhoneNumberInfo> getExternalNumbers() {
        Set<Integer> available = ids(catConnector.getAvailableExternalPhoneNumbers());
        return catConnector.getExternalPhoneNumbers().stream()
                .map(number -> new PhoneNumberInfo(number, available.contains(number.getId())))
                .collect(Collectors.toList());
    }

    public List<ExtensionInfo> getInternalNumbers() {
        Set<Integer> available = ids(catConnector.getAvailableInternalPhoneNumbers());
        return catConnector.getInternalPhoneNumbers().stream()
                .map(number -> new ExtensionInfo(number, available.contains(number.getId())))
                .collect(Collectors.toList());
    }

    /**
     * The external numbers as dialable strings, with their national prefix (as UserService shows a
     * user's external number).
     */
    public List<String> getFormattedNumbers() {
        return catConnector.getExternalPhoneNumbers().stream()
                .map(PhoneNumberBeanLite::getPhoneNumberWithNationalPrefix)
                .collect(Collectors.toList());
    }

    private static Set<Integer> ids(List<PhoneNumberBeanLite> numbers) {
        return numbers.stream().map(PhoneNumberBeanLite::getId).collect(Collectors.toSet());
    }
}
