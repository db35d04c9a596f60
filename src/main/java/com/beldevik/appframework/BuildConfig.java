package com.beldevik.appframework;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.midwestpetro.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "noPaymentNoRewards";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "1.3.1";
  // Fields from product flavor: noPaymentNoRewards
  public static final String FLAVOR_loyalty = "noRewards";
  public static final String FLAVOR_payment = "noPayment";
}
