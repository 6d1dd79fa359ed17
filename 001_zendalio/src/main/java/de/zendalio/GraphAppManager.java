/*
 * Manages Microsoft Graph application registrations through a caller-supplied GraphServiceClient.
 * createApplication posts a single-tenant app with one public-client redirect URI and the
 * requested Graph permissions. addPasswordCredential adds a named secret, and
 * updateRequiredResourceAccess merges new permission ids into the app's existing Graph entry and
 * patches only that list. Lookups go by object id or by exact display name across all result pages
 * via GraphPageCollector, and the admin-consent URL is built from the client id.
 */
package de.zendalio;

import com.microsoft.graph.applications.item.addpassword.AddPasswordPostRequestBody;
import com.microsoft.graph.models.Application;
import com.microsoft.graph.models.ApplicationCollectionResponse;
import com.microsoft.graph.models.PasswordCredential;
import com.microsoft.graph.models.PublicClientApplication;
import com.microsoft.graph.models.RequiredResourceAccess;
import com.microsoft.graph.models.ResourceAccess;
import com.microsoft.graph.serviceclient.GraphServiceClient;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GraphAppManager extends GraphPageCollector {
    /**
     * Well-known app id of Microsoft Graph as a resource; every permission added here is grouped
     * under an entry with this id.
     */
    private final static String microsoftGraphAppId = "00000003-0000-0000-c000-000000000000";
    /**
     * The only redirect URI registered for the public client of each created app.
     */
    private final static String closeRedirectUri = "https://cdn.appvendor.example/close.html";
    private final ModuleLogger logger;

    @Autowired
    public GraphAppManager(ModuleLogger logger) {
        this.logger = logger;

    }

    public GraphAppManager(AzureModuleContext context) {
        this.logger = context.getLogger();
    }

    public Application createApplication(final GraphServiceClient graphClient,
                                         final String applicationName,
                                         final List<String> requiredResourceAccessIds) {
        final var requestObject = new Application();
        requestObject.setDisplayName(applicationName);
        // "AzureADMyOrg" limits sign-in to accounts of the app's own tenant.
        requestObject.setSignInAudience("AzureADMyOrg");

        final var publicClient = new PublicClientApplication();
        publicClient.setRedirectUris(Collections.singletonList(closeRedirectUri));
        requestObject.setPublicClient(publicClient);
        // Each id becomes a Graph app role of type "Role". UUID.fromString throws on any malformed
        // id, so nothing is posted when one is invalid.
        requestObject.setRequiredResourceAccess(Collections.singletonList(buildRequiredResourceAccess(requiredResourceAccessIds)));
        return graphClient.applications().post(requestObject);
    }

    public PasswordCredential addPasswordCredential(final GraphServiceClient graphClient,
                                                    final Application application,
                                                    final String secretName) {
        final var passwordCredential = new PasswordCredential();
        passwordCredential.setDisplayName(secretName);

        // getId is the object id, not the client id; without it no request is made and null is
        // returned.
        if (application != null && application.getId() != null) {
            final var addPasswordPostRequestBody = new AddPasswordPostRequestBody();
            addPasswordPostRequestBody.setPasswordCredential(passwordCredential);
            // The service generates the secret value and returns it in the resulting credential.
            return graphClient.applications().byApplicationId(application.getId()).addPassword().post(addPasswordPostRequestBody);
        }
        return null;
    }

    public Application updateRequiredResourceAccess(final GraphServiceClient graphClient,
                                                    final Application application,
                                                    final List<String> requiredResourceAccessIds) {
        logger.trace("update app with graph permissions");
        if (application != null && application.getId() != null) {
            // A missing list is replaced by an empty one so a new Graph entry can be appended
            // below.
            var existingAccessList = application.getRequiredResourceAccess() != null ? application.getRequiredResourceAccess() : new LinkedList<RequiredResourceAccess>();
            // Only the first entry whose resource is Microsoft Graph is merged into.
            var existingGraphAccess = existingAccessList.stream().filter(x -> microsoftGraphAppId.equals(x.getResourceAppId())).findFirst().orElse(null);
            if (existingGraphAccess != null) {
                // Starts from the requested ids and drops those already granted, leaving only new
                // ones. Example: requested [A, B] with [A] already present adds only B.
                var resourceAccessList = new LinkedList<>(requiredResourceAccessIds);
                if (existingGraphAccess.getResourceAccess() != null) {
                    existingGraphAccess.getResourceAccess().forEach(item -> {
                        if (item.getId() != null) {
                            // Matching uses UUID.toString(), which is lower-case, so requested ids
                            // must be lower-case to be recognised as already present.
                            resourceAccessList.remove(item.getId().toString());
                        }
                    });
                } else {
                    // A Graph entry with no permission list gets an empty one so the additions
                    // below have a target.
                    existingGraphAccess.setResourceAccess(new LinkedList<>());
                }

                resourceAccessList.forEach(item -> {
                    var resourceAccessItem = new ResourceAccess();
                    // Throws IllegalArgumentException for an id that is not a valid UUID.
                    resourceAccessItem.setId(UUID.fromString(item));
                    resourceAccessItem.setType("Role");
                    existingGraphAccess.getResourceAccess().add(resourceAccessItem);

                });
            } else {
                // No Graph entry yet, so one is added with every requested id.
                existingAccessList.add(buildRequiredResourceAccess(requiredResourceAccessIds));
            }
            // The patch body carries only requiredResourceAccess, leaving other properties
            // untouched; the merged list is sent in full and replaces the stored one.
            Application updatedApp = new Application();
            updatedApp.setRequiredResourceAccess(existingAccessList);
            return graphClient.applications().byApplicationId(application.getId()).patch(updatedApp);
        }

        logger.trace("application or id is null");
        return null;
    }

    public Application getApplicationById(final GraphServiceClient graphClient, final String applicationId) {
        // A blank id returns null without calling the service.
        if (StringUtils.isBlank(applicationId)) {
            return null;
        }
        return graphClient.applications().byApplicationId(applicationId).get();
    }

    public List<Application> findApplicationsByName(final GraphServiceClient graphClient, final String applicationName) {
        // single quotes are doubled to keep the name a literal inside the OData filter
        final var filter = String.format("displayName eq '%s'", String.valueOf(applicationName).replace("'", "''"));
        final var applicationPage = graphClient.applications().get(applicationsRequestBuilder -> applicationsRequestBuilder.queryParameters.filter = filter);
        // Follows every further page, so all matching apps are returned, not only the first page.
        return collectAllPages(graphClient, applicationPage, ApplicationCollectionResponse::createFromDiscriminatorValue);
    }

    public String getAdminConsentUrl(Application application) {
        // Uses the client id (appId), which consent needs, not the object id used by the other
        // calls.
        return buildAdminConsentUrl(application.getAppId());
    }

    public String buildAdminConsentUrl(final String applicationId) {
        // Targets the "common" tenant endpoint; client id "abc" gives
        // ".../adminconsent?client_id=abc".
        return String.format("https://login.microsoftonline.com/common/adminconsent?client_id=%s", applicationId);
    }

    public String extractJwtPayload(final String jwtToken) {
        final var splitToken = jwtToken.split("\\.");
        if (splitToken.length == 2) {
            return splitToken[1];
        }
        return null;
    }

    /**
     * Builds one Graph resource entry with each id as a "Role", in input order; an empty list
     * gives an entry with no permissions.
     */
    private RequiredResourceAccess buildRequiredResourceAccess(List<String> requiredResourceAccessIds) {
        final var requiredResourceAccess = new RequiredResourceAccess();
        requiredResourceAccess.setResourceAppId(microsoftGraphAppId);
        final var resourceAccessList = new LinkedList<ResourceAccess>();
        requiredResourceAccessIds.forEach(item -> {
            final var resourceAccessItem = new ResourceAccess();
            resourceAccessItem.setId(UUID.fromString(item));
            resourceAccessItem.setType("Role");
            resourceAccessList.add(resourceAccessItem);
        });
        requiredResourceAccess.setResourceAccess(resourceAccessList);
        return requiredResourceAccess;
    }
}
