package online.cyradex.android;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int cyradex_forest = 0x7f02000f;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_cyradex_foreground = 0x7f04001b;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0a0001;

    public static int gcm_defaultSenderId = 0x7f0a0025;

    public static int google_api_key = 0x7f0a0026;

    public static int google_app_id = 0x7f0a0027;

    public static int google_crash_reporting_api_key = 0x7f0a0028;

    public static int google_storage_bucket = 0x7f0a0029;

    public static int project_id = 0x7f0a0069;
  }

  public static final class style {
    private style() {}

    public static int Theme_Cyradex = 0x7f0b000a;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f0d0000;

    public static int debug_network_security = 0x7f0d0001;
  }
}
