package de.zendalio;

import com.microsoft.aad.msal4j.IAccount;
import com.microsoft.aad.msal4j.ITenantProfile;

import java.util.Map;

/**
 * A Microsoft account rebuilt from the values AzureSessionStore keeps, so MSAL can look up its
 * tokens in the cache for a silent request.
 */
public class AzureAccount implements IAccount {
    private final String homeAccountId;
    private final String environment;
    private final String username;
    private final Map<String, ITenantProfile> tenantProfiles;

    public AzureAccount(String homeAccountId, String environment, String username, Map<String, ITenantProfile> tenantProfiles) {
        this.homeAccountId = homeAccountId;
        this.environment = environment;
        this.username = username;
        this.tenantProfiles = tenantProfiles;
    }

    @Override
    public String homeAccountId() {
        return homeAccountId;
    }

    @Override
    public String environment() {
        return environment;
    }

    @Override
    public String username() {
        return username;
    }

    @Override
    public Map<String, ITenantProfile> getTenantProfiles() {
        return tenantProfiles;
    }
}
