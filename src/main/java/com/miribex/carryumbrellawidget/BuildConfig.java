package com.miribex.carryumbrellawidget;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.miribex.carryumbrellawidget";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.00.17";
  public static final int VERSION_CODE = 17;
}
