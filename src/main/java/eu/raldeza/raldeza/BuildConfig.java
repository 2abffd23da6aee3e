package eu.raldeza.raldeza;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "eu.raldeza.raldeza";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 48;
  public static final String VERSION_NAME = "1.47";
}
