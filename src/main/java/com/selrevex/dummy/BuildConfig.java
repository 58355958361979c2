package com.selrevex.dummy;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selrevex.dummy";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "102";
  public static final int VERSION_CODE = 25;
  public static final String VERSION_NAME = "4.0.0";
}
