package com.example.coltapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.example.coltapp";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "5.2.3";
  // Field from default config.
  public static final int VERSION_CODE = 1;
}
