/* Stand-in for the PBX host's licence record: key, product, type, update option and child licences (e.g. modules). */
package de.starface.license.manager.ws.beans.license;

import java.util.List;

public class License {
    private final String licenseKey;
    private final String productName;
    private final String type;
    private final String foreignLicenseKey;
    private final UpdateOption updateOption;
    private final List<License> children;

    public License(String licenseKey, String productName, String type, String foreignLicenseKey,
            UpdateOption updateOption, List<License> children) {
        this.licenseKey = licenseKey;
        this.productName = productName;
        this.type = type;
        this.foreignLicenseKey = foreignLicenseKey;
        this.updateOption = updateOption;
        this.children = children;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public String getProductName() {
        return productName;
    }

    public String getType() {
        return type;
    }

    public String getForeignLicenseKey() {
        return foreignLicenseKey;
    }

    public UpdateOption getUpdateOption() {
        return updateOption;
    }

    public List<License> getChildren() {
        return children;
    }
}
