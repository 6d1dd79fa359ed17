/* Stand-in for the PBX host's configuration connector: the host's internal and external phone numbers. */
package de.vertico.starface.persistence.connector;

import de.vertico.starface.persistence.databean.core.PhoneNumberBeanLite;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class CATConnectorPGSQL {
    private final HostDirectory directory;

    public CATConnectorPGSQL(HostDirectory directory) {
        this.directory = directory;
    }

    public List<PhoneNumberBeanLite> getInternalPhoneNumbers() {
        return new ArrayList<>(directory.internalNumbers());
    }

    public List<PhoneNumberBeanLite> getExternalPhoneNumbers() {
        return new ArrayList<>(directory.externalNumbers());
    }

    /** Internal numbers no user or group holds. */
    public List<PhoneNumberBeanLite> getAvailableInternalPhoneNumbers() {
        return directory.internalNumbers().stream().filter(n -> !directory.isNumberAssigned(n)).collect(Collectors.toList());
    }

    /** External numbers no user or group holds. */
    public List<PhoneNumberBeanLite> getAvailableExternalPhoneNumbers() {
        return directory.externalNumbers().stream().filter(n -> !directory.isNumberAssigned(n)).collect(Collectors.toList());
    }
}
