/*
 * Product key plus the features it unlocks, as consumed by LicenseFactory2. The no-argument form
 * gives an empty key, which LicenseKeyResolver treats as the module's default seed; the
 * three-argument form stores module id followed by product key.
 */
package de.zendalio;

import java.util.ArrayList;
import java.util.List;

public class ProductDefinition {
    private final String productKey;
    private final List<String> features;

    // default constructor
    public ProductDefinition() {
        this.productKey = "";
        features = new ArrayList<>();
    }

    // constructor
    public ProductDefinition(String productKey) {
        this.productKey = productKey;
        features = new ArrayList<>();
    }

    // constructor
    public ProductDefinition(String moduleId, String productKey, List<String> features) {
        this.productKey = moduleId + productKey;
        this.features = features;
    }

    // getter
    public String getProductKey() {
        return productKey;
    }

    public List<String> getFeatures() {
        return features;
    }
}
