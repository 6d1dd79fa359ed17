/*
 * Checks whether at least one of the required features is among those currently licensed by
 * LicenseStatusService. hasFeatures logs a debug message on a miss and returns false, and
 * requireFeatures turns that miss into a MissingFeatureException, so it returns only true.
 */
package de.zendalio;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LicenseFeatureChecker {
    private final ModuleLogger logger;
    private final LicenseStatusService features;

    @Autowired
    public LicenseFeatureChecker(LicenseStatusService features, ModuleLogger logger) {
        this.features = features;
        this.logger = logger;
    }

    public LicenseFeatureChecker(ModuleEnvironment environment, LicenseStatusService features) {
        this.logger = environment.getLogger();
        this.features = features;
    }


    // require license feature
    public boolean requireFeatures(List<String> requiredFeatures, String callerName) {
        boolean hasFeature = hasFeatures(requiredFeatures, callerName);

        if (!hasFeature)
            throw new MissingFeatureException(requiredFeatures);

        return hasFeature;
    }

    // check license feature
    public boolean hasFeatures(List<String> requiredFeatures, String callerName) {
        List<String> licensedFeatures = features.getFeatures();

        // Any one match is enough; an empty required list never matches and so always counts as
        // missing.
        boolean hasFeature = requiredFeatures.stream().anyMatch(licensedFeatures::contains);
        if (!hasFeature) {
            // A non-blank caller name is put in brackets in front of the message to show where the
            // check came from.
            if (callerName != null && !callerName.isBlank())
                logger.debugFormatted("[{}] Missing required license feature(s). Required: {}, Licensed: {}", callerName, requiredFeatures, licensedFeatures);
            else
                logger.debugFormatted("Missing required license feature(s). Required: {}, Licensed: {}", requiredFeatures, licensedFeatures);
        }
        return hasFeature;
    }

}
