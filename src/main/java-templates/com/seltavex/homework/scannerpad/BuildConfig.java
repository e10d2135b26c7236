package com.seltavex.homework.scannerpad;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.seltavex.homework.scannerpad";
  public static final String BUILD_TYPE = "debug";
  public static final String HOMEWORK_BASE_URL = "${homework.base.url}";
  public static final int VERSION_CODE = 182;
  public static final String VERSION_NAME = "1.0.0182";
}
