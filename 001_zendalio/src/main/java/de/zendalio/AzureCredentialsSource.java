/*
 * Contract for any source that supplies an app id and the scopes to request.
 */
package de.zendalio;

import java.util.List;

public interface AzureCredentialsSource {
  String getAppId();

  List<String> getScopes();
}
