/*
 * Unchecked exception thrown by LicenseFeatureChecker.requireFeatures; its message lists the
 * required features and says one of them suffices.
 */
package de.zendalio;

import java.util.List;

public class MissingFeatureException extends RuntimeException {
    // constructor
    public MissingFeatureException(List<String> requiredFeatures) {
        super("Missing required license feature(s): " + requiredFeatures + ". One of these features must be licensed.");
    }

}
