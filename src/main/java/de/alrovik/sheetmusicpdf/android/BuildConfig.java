package de.alrovik.sheetmusicpdf.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.example.sheetmusicpdf";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 31;
  public static final String VERSION_NAME = "0.13.1-dev";
}
