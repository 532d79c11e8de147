package com.tellera.football;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int action_support = 0x7f020000;
    public static int brand_mark_orange = 0x7f020001;
    public static int launcher_mark = 0x7f020002;
    public static int nav_account = 0x7f020003;
    public static int nav_activity = 0x7f020004;
    public static int nav_notifications = 0x7f020005;
    public static int nav_prices = 0x7f020006;
    public static int nav_registration = 0x7f020007;
    public static int nav_sections = 0x7f020008;
    public static int nav_settings = 0x7f020009;
    public static int nav_space = 0x7f02000a;
    public static int nav_video = 0x7f02000b;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f030000;

    private mipmap() {
    }
  }

  public static final class color {
    public static int awadly_canvas = 0x7f010000;
    public static int awadly_dock_selected = 0x7f010001;
    public static int awadly_ink = 0x7f010002;
    public static int awadly_line = 0x7f010003;
    public static int awadly_muted = 0x7f010004;
    public static int awadly_orange = 0x7f010005;
    public static int awadly_orange_dark = 0x7f010006;
    public static int awadly_ripple = 0x7f010007;
    public static int awadly_warm = 0x7f010008;
    public static int awadly_white = 0x7f010009;

    private color() {
    }
  }

  public static final class string {
    public static int app_name = 0x7f040000;
    public static int change_language = 0x7f040001;
    public static int email_app_unavailable = 0x7f040002;
    public static int error_body = 0x7f040003;
    public static int error_title = 0x7f040004;
    public static int link_unavailable = 0x7f040005;
    public static int loading = 0x7f040006;
    public static int nav_registration = 0x7f040007;
    public static int nav_section_services = 0x7f040008;
    public static int nav_sections = 0x7f040009;
    public static int nav_settings = 0x7f04000a;
    public static int nav_sign_in = 0x7f04000b;
    public static int nav_space = 0x7f04000c;
    public static int nav_subscriptions = 0x7f04000d;
    public static int notifications = 0x7f04000e;
    public static int notifications_with_unread = 0x7f04000f;
    public static int retry = 0x7f040010;
    public static int support = 0x7f040011;
    public static int upload_image_file_type = 0x7f040012;
    public static int upload_picker_unavailable = 0x7f040013;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_Awadly = 0x7f050000;
    public static int Theme_Awadly_Base = 0x7f050001;

    private style() {
    }
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f060000;

    private xml() {
    }
  }
}
