package com.ixrenor.Hurricane;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.ixrenor.Hurricane";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2025;
  public static final String VERSION_NAME = "2025";
}
