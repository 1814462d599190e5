package com.renbelia.yujian;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.renbelia.yujian";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 102;
  public static final String VERSION_NAME = "1.0.1";
  public static final String UTSVersion = "42324633464135";
  public static final String OAK = "YOUR_OAK";
}
