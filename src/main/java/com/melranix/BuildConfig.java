package com.melranix;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.hookup.tonight.dating.free";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "hotWithGrid";
  public static final String FLAVOR_type = "hot";
  public static final String FLAVOR_grid = "withGrid";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1";
  public static final int DISCOVERY_TAB_POSITION = 1;
}
