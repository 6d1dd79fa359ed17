/*
 * Resolves a phone number to a caller name through CallerNameResolver and treats a missing name as
 * an error.
 */
package de.zendalio;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NumberResolver {

    private final ModuleLogger logger;
    private final CallerNameResolver addressBook;

    @Autowired
    public NumberResolver(ModuleLogger logger, CallerNameResolver addressBook) {
        this.logger = logger;
        this.addressBook = addressBook;
    }

    @CoreCommand(command = "ADDRESS_BOOK_CORE_RESOLVE_NUMBER", async = false)
    public String resolveNumber(String number) {
        final String callerName = addressBook.resolveCallerName(number);
        // Null, empty or whitespace-only names count as no result: the number is logged at trace
        // level and ApiException is thrown instead of returning a blank value.
        if (StringUtils.isBlank(callerName)) {
            logger.trace("No result for " +number);
            throw new ApiException();
        }
        return callerName;
    }
}
