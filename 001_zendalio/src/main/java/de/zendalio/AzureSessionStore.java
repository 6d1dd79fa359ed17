package de.zendalio;

import com.microsoft.aad.msal4j.DeviceCode;
import com.microsoft.aad.msal4j.IAccount;
import com.microsoft.aad.msal4j.ITenantProfile;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AzureSessionStore extends SettingsHolder {
  // app authenticated key
  public static final String appAuthenticatedKey = "IS_AZURE_APP_AUTHENTICATED";
  // user authenticated key
  public static final String userAuthenticatedKey = "IS_AZURE_USER_AUTHENTICATED";
  // user authentication error key
  public static final String userAuthErrorKey = "IS_AZURE_USER_AUTHENTICATED_ERROR";
  // access token key
  public static final String accessTokenKey = "AZURE_ACCESS_TOKEN";
  // app id key
  public static final String appIdKey = "AZURE_APP_ID";
  // app secret id key
  public static final String appSecretIdKey = "AZURE_APP_SECRET_ID";
  // app secret key
  public static final String appSecretKey = "AZURE_APP_SECRET";
  // tenant id key
  public static final String tenantIdKey = "AZURE_TENANT_ID";
  // account home account id key
  public static final String accountHomeAccountIdKey = "AZURE_ACCOUNT_HOME_ACCOUNT_ID";
  // account environment key
  public static final String accountEnvironmentKey = "AZURE_ACCOUNT_ENVIRONMENT";
  // account username key
  public static final String accountUsernameKey = "AZURE_ACCOUNT_USERNAME";
  // account tenant profiles key
  public static final String accountTenantProfilesKey =
          "AZURE_ACCOUNT_TENANT_PROFILES";
  // email notification disabled key
  public static final String emailNotificationDisabledKey = "DISABLE_EMAIL_NOTIFICATION";
  public static final String deviceUriKey = "AZURE_DEVICE_URI";
  public static final String deviceKeyKey = "AZURE_DEVICE_KEY";

  /**
   * Constructor.
   *
   * @param contextFactory the settings context contextFactory
   */
  @Autowired
  public AzureSessionStore(ModuleContextFactory contextFactory) {
    super(contextFactory);
  }

  public AzureSessionStore(ModuleEnvironment env) {
    super(new ModuleContextFactory(env));

  }

  /**
   * Check if app is authenticated.
   *
   * @return {@code true} if authenticated
   */
  public boolean isAppAuthenticated() {
    return transientStore.getBoolean(
            appAuthenticatedKey);
  }

  /**
   * Set app authenticated flag.
   *
   * @param isAppAuthenticated {@code true} if authenticated
   */
  public void setAppAuthenticated(boolean isAppAuthenticated) {
    transientStore.setIfChanged(appAuthenticatedKey, isAppAuthenticated);
  }

  /**
   * Check if user is authenticated.
   *
   * @return {@code true} if authenticated
   */
  public boolean isUserAuthenticated() {
    return transientStore.getBoolean(
            userAuthenticatedKey);
  }

  /**
   * Set user authenticated flag.
   *
   * @param isUserAuthenticated {@code true} if authenticated
   */
  public void setUserAuthenticated(boolean isUserAuthenticated) {
    transientStore.setIfChanged(userAuthenticatedKey,
            isUserAuthenticated);
  }

  /**
   * Check user authentication error.
   *
   * @return {@code true} if error occures
   */
  public boolean isUserAuthError() {
    return transientStore.getBoolean(
            userAuthErrorKey);
  }

  /**
   * Set user authentication error flag.
   *
   * @param isUserAuthError if {@code true} error occured
   */
  public void setUserAuthError(boolean isUserAuthError) {
    transientStore.setIfChanged(userAuthErrorKey,
            isUserAuthError);
  }

  /**
   * Store (or clear) device code.
   * @param deviceCode device code to be stored, or {@code null} to clear
   */
  public void storeDeviceCode(DeviceCode deviceCode) {
    String uri = deviceCode != null ? deviceCode.verificationUri() : "";
    String key = deviceCode != null ? deviceCode.userCode() : "";

    transientStore.setIfChanged(deviceUriKey, uri);
    transientStore.setIfChanged(deviceKeyKey, key);
  }

  /**
   * Get device verification URI from session.
   * @return device verification URI
   */
  public String getDeviceUri() {
    return transientStore.getString(deviceUriKey);
  }

  /**
   * Get device code from session.
   * @return device code to be entered by user
   */
  public String getDeviceKey() {
    return transientStore.getString(deviceKeyKey);
  }

  /**
   * Get access token from session.
   *
   * @return access token
   */
  public String getAccessToken() {
    return transientStore.getString(
            accessTokenKey);
  }

  /**
   * Store access token in session.
   *
   * @param newAccessToken new access token
   */
  public void setAccessToken(String newAccessToken) {
    transientStore.setIfChanged(accessTokenKey, newAccessToken);
  }

  /**
   * Save app credentials in session.
   *
   * @param appId       Azure app id
   * @param appSecretId Azure app secret id
   * @param appSecret   Azure app secret
   * @param tenantId    Azure tenant id
   */
  public void storeAppCredentials(String appId, String appSecretId, String appSecret,
                                  String tenantId) {
    transientStore.setIfChanged(appIdKey, appId);
    transientStore.setIfChanged(appSecretIdKey, appSecretId);
    transientStore.setIfChanged(appSecretKey, appSecret);
    transientStore.setIfChanged(tenantIdKey, tenantId);
  }

  /**
   * Get Azure tenant id from session.
   *
   * @return Azure tenant id
   */
  public String getTenantId() {
    return transientStore.getString(tenantIdKey);
  }

  /**
   * Get Azure app id from session.
   *
   * @return Azure app id
   */
  public String getAppId() {
    return transientStore.getString(appIdKey);
  }

  /**
   * Get Azure app secret id from session.
   *
   * @return Azure app secret id
   */
  public String getAppSecretId() {
    return transientStore.getString(appSecretIdKey);
  }

  /**
   * Get Azure app secret from session.
   *
   * @return Azure app secret
   */
  public String getAppSecret() {
    return transientStore.getString(appSecretKey);
  }

  /**
   * Get Azure account home account id from session.
   *
   * @return Azure home account id
   */
  public String getAccountHomeAccountId() {
    return transientStore.getString(accountHomeAccountIdKey);
  }

  /**
   * Get Azure account environment from session.
   *
   * @return Azure account environment
   */
  public String getAccountEnvironment() {
    return transientStore.getString(accountEnvironmentKey);
  }

  /**
   * Get Azure account username from session.
   *
   * @return Azure account username
   */
  public String getAccountUsername() {
    return transientStore.getString(accountUsernameKey);
  }

  /**
   * Get Azure account tenant profiles from session.
   *
   * @return Azure account tenant profiles
   */
  public Map<String, ITenantProfile> getAccountTenantProfiles() {
    return (Map<String, ITenantProfile>) transientStore.getObject(accountTenantProfilesKey);
  }

  /**
   * Store Azure Account in session.
   *
   * @param account current Azure account
   */
  public void storeAccount(IAccount account) {
    if (account == null) {
      transientStore.setIfChanged(accountHomeAccountIdKey, "");
      transientStore.setIfChanged(accountEnvironmentKey, "");
      transientStore.setIfChanged(accountUsernameKey, "");
      transientStore.setIfChanged(accountTenantProfilesKey, new HashMap<String, ITenantProfile>());

    } else {
      transientStore.setIfChanged(accountHomeAccountIdKey, account.homeAccountId());
      transientStore.setIfChanged(accountEnvironmentKey, account.environment());
      transientStore.setIfChanged(accountUsernameKey, account.username());
      transientStore.setIfChanged(accountTenantProfilesKey, account.getTenantProfiles());
    }
  }

  /**
   * Get Ms Account from session properties.
   *
   * @return Azure account
   */
  public IAccount getAccount() {
    // reconstruct account from session storage
    return new AzureAccount(
            getAccountHomeAccountId(),
            getAccountEnvironment(),
            getAccountUsername(),
            getAccountTenantProfiles());
  }

  /**
   * Save setting for email notification.
   *
   * @param isDisabled {@code true} if email notification is disabled.
   */
  public void setEmailNotificationDisabled(boolean isDisabled) {
    transientStore.setIfChanged(emailNotificationDisabledKey, isDisabled);
  }

  /**
   * Check setting for email notification.
   *
   * @return {@code true} if email notification is disabled.
   */
  public boolean isEmailNotificationDisabled() {
    return transientStore.getBoolean(
            emailNotificationDisabledKey);
  }

  public void applyAppCredentials(AzureAppCredentials azureAppCredentials) {
    storeAppCredentials(azureAppCredentials.appId, azureAppCredentials.appSecretId, azureAppCredentials.appSecret,
            azureAppCredentials.tenantId);
  }

  public AzureAppCredentials getAppCredentials() {
    AzureAppCredentials azureAppCredentials = new AzureAppCredentials();
    azureAppCredentials.appId = getAppId();
    azureAppCredentials.appSecret = getAppSecret();
    azureAppCredentials.appSecretId = getAppSecretId();
    azureAppCredentials.tenantId = getTenantId();
    return azureAppCredentials;
  }

  public AzureAuthStatus getAuthStatus() {
    AzureAuthStatus authStatus = new AzureAuthStatus();
    authStatus.isAppAuth = isAppAuthenticated();
    authStatus.isUserAuth = isUserAuthenticated();
    authStatus.isUserAuthError = isUserAuthError();
    authStatus.userAccountName = getAccountUsername();

    authStatus.isAuth = authStatus.isAppAuth || authStatus.isUserAuth;

    return authStatus;
  }

  public AzureDeviceCodeInfo getDeviceCodeInfo() {
    AzureDeviceCodeInfo deviceCodeInfo = new AzureDeviceCodeInfo();
    deviceCodeInfo.uri = getDeviceUri();
    deviceCodeInfo.key = getDeviceKey();
    return deviceCodeInfo;
  }
}
