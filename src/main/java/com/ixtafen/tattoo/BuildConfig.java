package com.ixtafen.tattoo;

/**
 * Automatic generated. Do not modify.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ar.tattoo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tattoo";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "1.1.5";
  public static final String SDKX_PLUGIN_VERSION = "1.30.24";
}
