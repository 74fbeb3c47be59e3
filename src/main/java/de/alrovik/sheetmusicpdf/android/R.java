package de.alrovik.sheetmusicpdf.android;

public final class R {
  private R() {}

  public static final class color {
    public static int app_icon_bg = 2130837506;

    private color() {}
  }

  public static final class drawable {
    public static int ic_app = 2130968577;

    private drawable() {}
  }

  public static final class style {
    public static int Theme_SheetMusicPDF = 2131296265;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131427328;

    private xml() {}
  }
}
