package de.zendalio;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * The module's own Microsoft public client: the client id the device-code sign-in runs under and
 * the delegated Graph scopes the signed-in user grants (creating the module's app registration,
 * OneDrive and SharePoint uploads). The client id comes from the setting
 * {@value #CLIENT_ID_PROPERTY}.
 */
@Component
public class AzureClientConfig implements AzureCredentialsSource {
    public static final String CLIENT_ID_PROPERTY = "de.zendalio.azure.client.id";

    @Override
    public String getAppId() {
        return System.getProperty(CLIENT_ID_PROPERTY, "");
    }

    @Override
    public List<String> getScopes() {
        return List.of("User.Read", "Application.ReadWrite.All", "Files.ReadWrite.All", "Sites.ReadWrite.All");
    }
}
