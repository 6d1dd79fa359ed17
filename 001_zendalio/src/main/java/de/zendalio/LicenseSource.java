package de.zendalio;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Where module licences come from: the product plans a licence key is checked against (one plan, keyed by the
 * seed suffix the host function passes), and whether the module is licensed for free on NFR servers.
 */
@Component
public class LicenseSource {
    private final List<ProductDefinition> plans;
    private final boolean freeNfrLicense;

    /**
     * The module's own plan (no seed suffix), free on NFR servers, as the CheckLicense defaults say.
     */
    public LicenseSource() {
        this("", true);
    }

    private LicenseSource(String seedSuffix, boolean freeNfrLicense) {
        this.plans = List.of(new ProductDefinition(StringUtils.defaultString(seedSuffix)));
        this.freeNfrLicense = freeNfrLicense;
    }

    public static LicenseSource ofLicenseKey(String seedSuffix, boolean freeNfrLicense) {
        return new LicenseSource(seedSuffix, freeNfrLicense);
    }

    public List<ProductDefinition> getPlans() {
        return plans;
    }

    public boolean isFreeNfrLicense() {
        return freeNfrLicense;
    }
}
