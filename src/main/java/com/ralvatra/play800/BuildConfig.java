package com.ralvatra.play800;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralvatra.tt";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gz14";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.3.3";
}
