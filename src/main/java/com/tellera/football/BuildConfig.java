package com.tellera.football;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tellera.football";
  public static final String BUILD_TYPE = "release";
  public static final String WEB_ORIGIN = "https://www.portal.example/";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0.1";
}
