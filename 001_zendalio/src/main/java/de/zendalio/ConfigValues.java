package de.zendalio;

public class ConfigValues {
  private static final String emptyValue = "";

  public static final String configValue1 = CipherUtil.decryptSafe( "", emptyValue, CipherUtil.CipherSpec.OBF);
  public static final String configValue2 = CipherUtil.decryptSafe( "", emptyValue, CipherUtil.CipherSpec.OBF);
  public static final String configValue3 = CipherUtil.decryptSafe( "", emptyValue, CipherUtil.CipherSpec.OBF);
  public static final String configValue4 = CipherUtil.decryptSafe( "", emptyValue, CipherUtil.CipherSpec.OBF);
  public static final String configValue5 = CipherUtil.decryptSafe( "", emptyValue, CipherUtil.CipherSpec.OBF);
}
