package de.allaro.wachdienst;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int bg_dark = 2130968578;
    public static int icon_navy = 2130968592;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131099675;
    public static int ic_launcher_foreground = 2131099676;
    public static int nfc_scan = 2131099677;
    public static int wks_logo = 2131099691;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131361792;
  }

  public static final class raw {
    private raw() {}

    public static int beep = 2131427328;
    public static int karte_dunkel = 2131427329;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131492865;
  }

  public static final class style {
    private style() {}

    public static int Theme_Wachdienst = 2131558410;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131689472;
    public static int network_security_config = 2131689473;
  }
}
