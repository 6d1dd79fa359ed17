/*
 * Verification URI and user code of a device-code sign-in, both defaulting to empty.
 */
package de.zendalio;

@ApiModel
public class AzureDeviceCodeInfo {
  public String uri = "";
  public String key = "";
}
