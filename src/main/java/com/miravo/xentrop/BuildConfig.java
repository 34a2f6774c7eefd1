package com.miravo.xentrop;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");

  public static final String APPLICATION_ID = "com.miravo.xentrop";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 17;

  public static final String VERSION_NAME = "0.1.16";

  public static final String RELAY_URL = "https://relay.sample-chat.example";

  public static final Boolean ENABLE_CERT_PINNING = true;

  public static final String PINNED_RELAY_HOST = "relay.sample-chat.example";

  public static final String ENV_SIGNING_PUBLIC_KEY = "97ayFgGDm3GwhnQ9spDj+sJ45z1AYyW5O71tFMLAVVw=";

  public static final String TENOR_API_KEY = "";

  public static final boolean DEV_LIVE_PERF_STREAM = false;
}
