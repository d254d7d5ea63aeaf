package tech.velvivan.focusimprove;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tech.velvivan.focusimprove";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2040202009;
  public static final String VERSION_NAME = "2.7.1";
}
