/*
 * Snapshot of the app and user sign-in flags plus the signed-in account name.
 */
package de.zendalio;

@ApiModel
public class AzureAuthStatus {
  public boolean isAuth;
  public boolean isAppAuth;
  public boolean isUserAuth;
  public boolean isUserAuthError;
  public String userAccountName = "";
}
