package com.alroro.dinotv;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.alroro.dinotv";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 692;
  public static final String VERSION_NAME = "4.3.4";
}
