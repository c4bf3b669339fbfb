package com.welritec.aida.app.phone;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.welritec.aida.app.phone";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2021112902;
  public static final String VERSION_NAME = "4.8.14";
}
