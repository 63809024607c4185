package com.pl.ajoinfinity.gejanonsepolska;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pl.ajoinfinity.gejanonsepolska2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "polska";
  public static final int VERSION_CODE = 58;
  public static final String VERSION_NAME = "1.0.58adm";
}
