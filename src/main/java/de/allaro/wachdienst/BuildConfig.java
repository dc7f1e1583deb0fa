package de.allaro.wachdienst;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "de.allaro.wachdienst";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "eigen";
  public static final int VERSION_CODE = 97;
  public static final String VERSION_NAME = "0.9.68";
  public static final boolean SELBSTAKTUALISIERUNG = true;
}
