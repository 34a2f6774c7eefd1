package com.miravo.xentrop;

public final class R {
  private R() {}

  public static final class color {
    public static int accent = 2131099648;

    public static int background = 2131099651;

    public static int bubble_dark_received = 2131099656;

    public static int bubble_dark_sent = 2131099657;

    public static int bubble_light_received = 2131099658;

    public static int bubble_light_sent = 2131099659;

    public static int bubble_received = 2131099660;

    public static int bubble_sent = 2131099661;

    public static int error = 2131099675;

    public static int error_dark = 2131099676;

    public static int ic_launcher_background = 2131099685;

    public static int offline = 2131099689;

    public static int online = 2131099690;

    public static int primary = 2131099691;

    public static int primary_dark = 2131099692;

    public static int primary_light = 2131099693;

    public static int success = 2131099696;

    public static int surface = 2131099697;

    public static int surface_variant = 2131099698;

    public static int terra_cyan = 2131099699;

    public static int terra_cyan_dark = 2131099700;

    public static int terra_cyan_deep = 2131099701;

    public static int terra_cyan_light = 2131099702;

    public static int terra_dark = 2131099703;

    public static int terra_dark_elevated = 2131099704;

    public static int terra_dark_surface = 2131099705;

    public static int terra_glass = 2131099706;

    public static int terra_light_bg = 2131099707;

    public static int terra_light_card = 2131099708;

    public static int terra_light_elevated = 2131099709;

    public static int terra_light_surface = 2131099710;

    public static int terra_teal = 2131099711;

    public static int text_dark_hint = 2131099712;

    public static int text_dark_primary = 2131099713;

    public static int text_dark_secondary = 2131099714;

    public static int text_hint = 2131099715;

    public static int text_light_hint = 2131099716;

    public static int text_light_primary = 2131099717;

    public static int text_light_secondary = 2131099718;

    public static int text_on_primary = 2131099719;

    public static int text_primary = 2131099720;

    public static int text_secondary = 2131099721;

    public static int warning = 2131099724;

    private color() {}
  }

  public static final class drawable {
    public static int ic_notification = 2131230830;

    public static int ic_splash = 2131230831;

    public static int ic_xentrop_large = 2131230832;

    public static int ic_xentrop_logo = 2131230833;

    public static int xentrop_logo = 2131230848;

    public static int xentrop_logo_foreground = 2131230849;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_foreground = 2131558401;

    public static int ic_launcher_round = 2131558402;

    private mipmap() {}
  }

  public static final class string {
    /**
     * App Info
     */
    public static int about = 2131755008;

    public static int app_name = 2131755010;

    public static int biometric_prompt_subtitle = 2131755012;

    public static int biometric_prompt_title = 2131755013;

    public static int conversations = 2131755041;

    public static int create_identity = 2131755043;

    public static int encrypted = 2131755048;

    public static int error_crypto = 2131755049;

    public static int error_network = 2131755050;

    public static int error_storage = 2131755051;

    public static int gcm_defaultSenderId = 2131755109;

    public static int get_started = 2131755110;

    public static int google_api_key = 2131755111;

    public static int google_app_id = 2131755112;

    public static int google_crash_reporting_api_key = 2131755113;

    public static int google_storage_bucket = 2131755114;

    public static int new_chat_network_footer = 2131755184;

    public static int new_conversation = 2131755185;

    public static int no_conversations = 2131755186;

    /**
     * Notifications
     */
    public static int notification_channel_messages = 2131755188;

    public static int notification_channel_service = 2131755189;

    public static int notification_channel_voice_note = 2131755190;

    public static int notification_new_message = 2131755191;

    public static int notifications = 2131755192;

    public static int privacy = 2131755195;

    public static int project_id = 2131755196;

    public static int recovery_key = 2131755199;

    public static int recovery_key_warning = 2131755200;

    public static int restore_identity = 2131755201;

    public static int security = 2131755202;

    public static int send = 2131755204;

    public static int settings = 2131755205;

    public static int settings_voice_continue_in_background_subtitle = 2131755206;

    public static int settings_voice_continue_in_background_title = 2131755207;

    public static int start_chat = 2131755208;

    public static int storage = 2131755210;

    public static int type_message = 2131755216;

    public static int voice_note_playback_notification_pause = 2131755217;

    public static int voice_note_playback_notification_text = 2131755218;

    public static int voice_note_playback_notification_title = 2131755219;

    public static int voice_playback_focus_denied = 2131755220;

    public static int welcome_subtitle = 2131755221;

    public static int welcome_title = 2131755222;

    private string() {}
  }

  public static final class style {
    public static int Theme_Xentrop = 2131820600;

    public static int Theme_Xentrop_Splash = 2131820601;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131951616;

    public static int file_paths = 2131951617;

    public static int network_security_config = 2131951619;

    private xml() {}
  }
}
