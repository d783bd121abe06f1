package online.cyradex.android;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "online.cyradex.android.test";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "0.6.3-test";
  public static final String API_BASE_URL = System.getProperty("cyradex.api", "https://app.example/test-api/v1/");
  public static final String WEBSOCKET_URL = System.getProperty("cyradex.ws", "wss://app.example/test-api/v1/ws");
  public static final Boolean ISOLATED_TEST_CLIENT = true;
}
