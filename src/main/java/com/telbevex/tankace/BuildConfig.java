package com.telbevex.tankace;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.telbevex.tankace";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lite";
  public static final int VERSION_CODE = 200000;
  public static final String VERSION_NAME = "2.0.0";
  public static final boolean ADS = true;
  public static final boolean LITE = true;
}
