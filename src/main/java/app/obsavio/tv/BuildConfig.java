package app.obsavio.tv;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.obsavio.tv";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.2.9";
  public static final int VERSION_CODE = 12;
  public static final String UPDATE_FEED_URL = "https://www.updates.example/downloads/obsavio/latest.json";
}
