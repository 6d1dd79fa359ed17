/*
 * Reads every user, takes each user's phone, keeps phones with a non-blank name, and returns those
 * names deduplicated and in natural string order.
 */
package de.zendalio;

import de.vertico.starface.persistence.connector.PersonAndAccountHandler;
import de.vertico.starface.persistence.databean.config.phone.PhoneBeanLite;
import de.vertico.starface.persistence.databean.core.ExtendedUserData;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The SIP user names of the users' phones.
 */
@Component
public class SipUsernameService {
    private final PersonAndAccountHandler personAccountHandler;
    private final ModuleLogger logger;

    @Autowired
    public SipUsernameService(PersonAndAccountHandler personAccountHandler, ModuleLogger logger) {
        this.personAccountHandler = personAccountHandler;
        this.logger = logger;
    }

    /**
     * Distinct and sorted; phones without a name are left out. A SQLException is logged and gives
     * an empty list.
     */
    public List<String> getSipUsernames() {
        try {
            // Users without a phone are filtered out before getName is called, which would
            // otherwise throw a NullPointerException; distinct runs before sorted, so duplicates
            // are removed across all users.
            return personAccountHandler.getUserList().stream()
                    .map(ExtendedUserData::getPhone)
                    .filter(Objects::nonNull)
                    .map(PhoneBeanLite::getName)
                    .filter(StringUtils::isNotBlank)
                    .distinct()
                    .sorted()
                    .collect(Collectors.toList());
        } catch (SQLException e) {
            // The failure is logged, not rethrown, so a caller cannot tell a database error from a
            // system with no named phones.
            logger.errorException(e);
            return Collections.emptyList();
        }
    }
}
