package tv.vhx;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tv.vhx.blockjocksapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "brandedWithIma";
  public static final String FLAVOR_analytics = "withIma";
  public static final String FLAVOR_vhx = "branded";
  public static final int VERSION_CODE = 11192;
  public static final String VERSION_NAME = "8.312.1";
}
