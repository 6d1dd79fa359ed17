/*
 * Holds five host and configuration strings, each computed once when the class loads by passing a
 * literal, emptyValue and a cipher spec to CipherUtil.decryptSafe.
 */
package de.zendalio;

public class ConfigValues {
  private static final String emptyValue = "";

  public static final String authHost = CipherUtil.decryptSafe( "", emptyValue, CipherUtil.CipherSpec.OBF);
  public static final String secondaryAuthHost = CipherUtil.decryptSafe( "", emptyValue, CipherUtil.CipherSpec.OBF);
  public static final String primaryHost = CipherUtil.decryptSafe( "", emptyValue, CipherUtil.CipherSpec.OBF);
  public static final String secondaryHost = CipherUtil.decryptSafe( "", emptyValue, CipherUtil.CipherSpec.OBF);
  public static final String configValue5 = CipherUtil.decryptSafe( "", emptyValue, CipherUtil.CipherSpec.OBF);
}
