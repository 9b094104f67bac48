package top.drararen.blackbox;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher = 2131165300;

    private drawable() {}
  }

  public static final class id {
    public static int iv_icon = 2131230923;
    public static int tv_app_name = 2131231140;

    private id() {}
  }

  public static final class layout {
    public static int activity_launcher = 2131427356;

    private layout() {}
  }

  public static final class string {
    public static int app_icon = 2131623964;
    public static int black_box_service_name = 2131623966;

    private string() {}
  }

  public static final class style {
    public static int BTheme = 2131689480;
    public static int LauncherTheme = 2131689704;

    private style() {}
  }

  public static final class xml {
    public static int filepath = 2131820544;

    private xml() {}
  }
}
