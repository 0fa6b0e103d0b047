package dratania.kpoprank;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "dratania.kpoprank.laboum";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "laboum";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.0.2";
}
