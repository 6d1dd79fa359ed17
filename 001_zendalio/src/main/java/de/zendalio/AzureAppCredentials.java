/*
 * Plain data holder for an app's id, secret, secret id and tenant id.
 */
package de.zendalio;

@ApiModel
public class AzureAppCredentials {
  public String appId;
  public String appSecret;
  public String appSecretId;
  public String tenantId;
}
