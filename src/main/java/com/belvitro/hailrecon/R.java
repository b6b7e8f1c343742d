package com.belvitro.hailrecon;

public final class R {
  private R() {}

  public static final class array {
    public static int com_google_android_gms_fonts_certs = 0x7f030000;
    public static int com_google_android_gms_fonts_certs_dev = 0x7f030001;
    public static int com_google_android_gms_fonts_certs_prod = 0x7f030002;

    private array() {}
  }

  public static final class color {
    public static int HailRecon_Colors_Orange = 0x7f060000;
    public static int black = 0x7f060022;
    public static int blue_color_picker = 0x7f060024;
    public static int brown_color_picker = 0x7f06002b;
    public static int colorAccent = 0x7f060034;
    public static int colorPrimary = 0x7f060035;
    public static int colorPrimaryDark = 0x7f060036;
    public static int edit_tool_bg = 0x7f060079;
    public static int green_color_picker = 0x7f06007f;
    public static int orange_color_picker = 0x7f0602f4;
    public static int red_color_picker = 0x7f0602fd;
    public static int red_orange_color_picker = 0x7f0602fe;
    public static int sky_blue_color_picker = 0x7f060305;
    public static int tool_bg = 0x7f06030c;
    public static int violet_color_picker = 0x7f060310;
    public static int white = 0x7f060315;
    public static int yellow_color_picker = 0x7f06031b;
    public static int yellow_green_color_picker = 0x7f06031c;

    private color() {}
  }

  public static final class dimen {
    public static int editor_size = 0x7f07009a;
    public static int fab_margin = 0x7f07009b;
    public static int large_margin = 0x7f0700b1;
    public static int normal_margin = 0x7f070326;

    private dimen() {}
  }

  public static final class drawable {
    public static int aa = 0x7f080029;
    public static int add_text = 0x7f080079;
    public static int bb = 0x7f08007e;
    public static int circle_photo_button = 0x7f080088;
    public static int circle_text_bg = 0x7f080089;
    public static int edit_circle = 0x7f0800a2;
    public static int glyph_arrow = 0x7f0800a3;
    public static int glyph_dot = 0x7f0800a4;
    public static int glyph_iphone = 0x7f0800a5;
    public static int glyph_pointer = 0x7f0800a6;
    public static int glyph_save = 0x7f0800a7;
    public static int got = 0x7f0800aa;
    public static int got_s = 0x7f0800ab;
    public static int ic_brush = 0x7f080124;
    public static int ic_camera = 0x7f080137;
    public static int ic_close_black_24dp = 0x7f080154;
    public static int ic_comment_write = 0x7f080163;
    public static int ic_dot_0 = 0x7f08019c;
    public static int ic_dot_1 = 0x7f08019d;
    public static int ic_dot_2 = 0x7f08019e;
    public static int ic_dot_3 = 0x7f08019f;
    public static int ic_dot_4 = 0x7f0801a0;
    public static int ic_dot_5 = 0x7f0801a1;
    public static int ic_eraser = 0x7f0801a9;
    public static int ic_gallery = 0x7f080209;
    public static int ic_hailstorm = 0x7f08021b;
    public static int ic_insert_emoticon = 0x7f08023a;
    public static int ic_launcher = 0x7f080256;
    public static int ic_launcher_alt = 0x7f080257;
    public static int ic_launcher_background = 0x7f080258;
    public static int ic_launcher_foreground = 0x7f080259;
    public static int ic_launcher_white = 0x7f08025a;
    public static int ic_marker_address = 0x7f08029d;
    public static int ic_marker_hailstorm = 0x7f08029e;
    public static int ic_marker_windstorm = 0x7f08029f;
    public static int ic_photo_filter = 0x7f080302;
    public static int ic_recon_0 = 0x7f080325;
    public static int ic_recon_1 = 0x7f080326;
    public static int ic_recon_2 = 0x7f080327;
    public static int ic_recon_3 = 0x7f080328;
    public static int ic_recon_4 = 0x7f080329;
    public static int ic_recon_5 = 0x7f08032a;
    public static int ic_redo = 0x7f08032c;
    public static int ic_redo_white_24dp = 0x7f08032d;
    public static int ic_save = 0x7f080347;
    public static int ic_spot_analysis = 0x7f080397;
    public static int ic_spotter_0 = 0x7f080398;
    public static int ic_spotter_1 = 0x7f080399;
    public static int ic_spotter_2 = 0x7f08039a;
    public static int ic_spotter_wind = 0x7f08039b;
    public static int ic_sticker = 0x7f0803a4;
    public static int ic_swaths = 0x7f0803b4;
    public static int ic_text = 0x7f0803c4;
    public static int ic_undo = 0x7f0803e3;
    public static int ic_undo_white_24dp = 0x7f0803e4;
    public static int ic_warnings = 0x7f08040a;
    public static int ic_windstorm = 0x7f080418;
    public static int image_processing = 0x7f08041e;
    public static int original = 0x7f080469;
    public static int overlay_menu_background = 0x7f08046a;
    public static int rotate = 0x7f08046b;
    public static int rounded_border_text_view = 0x7f08046c;
    public static int scribble = 0x7f08046f;
    public static int shape_incoming_message = 0x7f080470;
    public static int shape_outcoming_message = 0x7f080471;
    public static int square = 0x7f080472;

    private drawable() {}
  }

  public static final class font {
    public static int roboto_medium = 0x7f090000;

    private font() {}
  }

  public static final class id {
    public static int add_text_color_picker_recycler_view = 0x7f0a0047;
    public static int add_text_color_picker_relative_layout = 0x7f0a0048;
    public static int add_text_done_tv = 0x7f0a0049;
    public static int add_text_edit_text = 0x7f0a004a;
    public static int btnEraser = 0x7f0a006e;
    public static int btn_camera_settings = 0x7f0a006f;
    public static int btn_capture = 0x7f0a0070;
    public static int btn_comments_pic = 0x7f0a0071;
    public static int btn_delete_pic = 0x7f0a0072;
    public static int btn_done_pic_settings = 0x7f0a0073;
    public static int btn_edit_arrow = 0x7f0a0074;
    public static int btn_edit_circle = 0x7f0a0075;
    public static int btn_edit_color = 0x7f0a0076;
    public static int btn_edit_color_black = 0x7f0a0077;
    public static int btn_edit_color_blue = 0x7f0a0078;
    public static int btn_edit_color_cyam = 0x7f0a0079;
    public static int btn_edit_color_green = 0x7f0a007a;
    public static int btn_edit_color_orange = 0x7f0a007b;
    public static int btn_edit_color_red = 0x7f0a007c;
    public static int btn_edit_color_white = 0x7f0a007d;
    public static int btn_edit_color_yellow = 0x7f0a007e;
    public static int btn_edit_draw = 0x7f0a007f;
    public static int btn_edit_pic = 0x7f0a0080;
    public static int btn_edit_pointer = 0x7f0a0081;
    public static int btn_edit_rect = 0x7f0a0082;
    public static int btn_edit_rotate = 0x7f0a0083;
    public static int btn_edit_save = 0x7f0a0084;
    public static int btn_edit_text = 0x7f0a0085;
    public static int btn_message_send = 0x7f0a0086;
    public static int btn_new_marker = 0x7f0a0087;
    public static int btn_redo_pic = 0x7f0a0088;
    public static int btn_share_pic = 0x7f0a0089;
    public static int btn_undo_pic = 0x7f0a008a;
    public static int bubble = 0x7f0a008b;
    public static int camera = 0x7f0a008f;
    public static int camera_bottom_sheet = 0x7f0a0092;
    public static int camera_bottom_sheet_settings = 0x7f0a0093;
    public static int camera_peek_header = 0x7f0a0094;
    public static int color_picker_view = 0x7f0a00a9;
    public static int edit_menu_color_chooser = 0x7f0a00ea;
    public static int edit_menu_tool_chooser = 0x7f0a00eb;
    public static int fragment_container = 0x7f0a0107;
    public static int guideline = 0x7f0a0115;
    public static int imageView = 0x7f0a0125;
    public static int imageView3 = 0x7f0a0126;
    public static int image_bottom_sheet = 0x7f0a0127;
    public static int imgCamera = 0x7f0a0128;
    public static int imgClose = 0x7f0a0129;
    public static int imgEmoji = 0x7f0a012a;
    public static int imgFilterView = 0x7f0a012b;
    public static int imgGallery = 0x7f0a012c;
    public static int imgPencil = 0x7f0a012d;
    public static int imgRedo = 0x7f0a0130;
    public static int imgSave = 0x7f0a0131;
    public static int imgSticker = 0x7f0a0132;
    public static int imgText = 0x7f0a0133;
    public static int imgToolIcon = 0x7f0a0134;
    public static int imgUndo = 0x7f0a0135;
    public static int imgViewPic = 0x7f0a0136;
    public static int img_checked_edit_each = 0x7f0a0137;
    public static int img_checked_high_quality = 0x7f0a0138;
    public static int img_checked_huge_quality = 0x7f0a0139;
    public static int img_checked_normal_quality = 0x7f0a013a;
    public static int img_checked_rapid_fire = 0x7f0a013b;
    public static int img_close_comments = 0x7f0a013c;
    public static int include = 0x7f0a013e;
    public static int layout_current_photos = 0x7f0a014c;
    public static int layout_edit_menu_container = 0x7f0a014d;
    public static int layout_header = 0x7f0a014e;
    public static int layout_pic_setting_each = 0x7f0a014f;
    public static int layout_pic_setting_quality_high = 0x7f0a0150;
    public static int layout_pic_setting_quality_huge = 0x7f0a0151;
    public static int layout_pic_setting_quality_normal = 0x7f0a0152;
    public static int layout_pic_setting_rapid = 0x7f0a0153;
    public static int lineView = 0x7f0a015a;
    public static int linearLayout = 0x7f0a015c;
    public static int linearLayout2 = 0x7f0a015d;
    public static int main_camera_layout = 0x7f0a0162;
    public static int mentions_list = 0x7f0a017d;
    public static int messageInput = 0x7f0a017f;
    public static int messageSender = 0x7f0a0181;
    public static int messageSenderInitials = 0x7f0a0182;
    public static int messagesList = 0x7f0a0186;
    public static int new_marker_map_container = 0x7f0a01b2;
    public static int person_name = 0x7f0a01db;
    public static int photoEditorView = 0x7f0a01dd;
    public static int rootView = 0x7f0a01ef;
    public static int rvColors = 0x7f0a01f4;
    public static int rvConstraintTools = 0x7f0a01f5;
    public static int rvEmoji = 0x7f0a01f6;
    public static int rvFilterView = 0x7f0a01f7;
    public static int sbOpacity = 0x7f0a01fc;
    public static int sbRotate = 0x7f0a01fd;
    public static int sbSize = 0x7f0a01fe;
    public static int textView = 0x7f0a0256;
    public static int textView3 = 0x7f0a0257;
    public static int textView4 = 0x7f0a0258;
    public static int textView5 = 0x7f0a0259;
    public static int textView54 = 0x7f0a025a;
    public static int textView5a = 0x7f0a025b;
    public static int textView5a4 = 0x7f0a025c;
    public static int textView5a45 = 0x7f0a025d;
    public static int textView6 = 0x7f0a025e;
    public static int textView64 = 0x7f0a025f;
    public static int textView6a = 0x7f0a0260;
    public static int textView6a4 = 0x7f0a0261;
    public static int textView6a47 = 0x7f0a0262;
    public static int textView7 = 0x7f0a0263;
    public static int tray_image = 0x7f0a027f;
    public static int txtBrushSize = 0x7f0a0282;
    public static int txtClose = 0x7f0a0283;
    public static int txtCurrentTool = 0x7f0a0284;
    public static int txtDone = 0x7f0a0285;
    public static int txtEmoji = 0x7f0a0286;
    public static int txtFilterName = 0x7f0a0287;
    public static int txtOpacity = 0x7f0a0288;
    public static int txtRotation = 0x7f0a0289;
    public static int txtTool = 0x7f0a028a;
    public static int txt_comments_title = 0x7f0a028b;
    public static int txt_header_title = 0x7f0a028c;
    public static int txt_message_input = 0x7f0a028d;
    public static int txt_new_marker_city = 0x7f0a028e;
    public static int txt_new_marker_street = 0x7f0a028f;
    public static int view_photoEditor = 0x7f0a0297;

    private id() {}
  }

  public static final class layout {
    public static int activity_camera = 0x7f0d001c;
    public static int activity_edit_image = 0x7f0d001d;
    public static int activity_edit_pic = 0x7f0d001e;
    public static int add_text_dialog = 0x7f0d001f;
    public static int camera_bottom_sheet = 0x7f0d0023;
    public static int camera_bottom_sheet_settings = 0x7f0d0024;
    public static int color_picker_item_list = 0x7f0d0025;
    public static int fragment_bottom_custom_effect_dialog = 0x7f0d0038;
    public static int fragment_bottom_properties_dialog = 0x7f0d0039;
    public static int fragment_bottom_sticker_emoji_dialog = 0x7f0d003a;
    public static int fragment_camera = 0x7f0d003b;
    public static int fragment_marker_recon_pics_list = 0x7f0d003c;
    public static int fragment_new_marker = 0x7f0d003d;
    public static int fragment_recon_pic_detail = 0x7f0d003e;
    public static int fragment_recon_pic_edit = 0x7f0d003f;
    public static int image_bottom_sheet = 0x7f0d0040;
    public static int item_custom_incoming_text_message = 0x7f0d0041;
    public static int item_custom_outcoming_text_message = 0x7f0d0042;
    public static int layout_edit_menu_colors = 0x7f0d0049;
    public static int layout_edit_menu_tools = 0x7f0d004a;
    public static int layout_messages = 0x7f0d004b;
    public static int layout_tools_paint = 0x7f0d004c;
    public static int mention_item = 0x7f0d0060;
    public static int pic_tray_item = 0x7f0d0087;
    public static int row_editing_tools = 0x7f0d0088;
    public static int row_emoji = 0x7f0d0089;
    public static int row_filter_view = 0x7f0d008a;
    public static int row_sticker = 0x7f0d008b;

    private layout() {}
  }

  public static final class raw {
    public static int high = 0x7f100015;
    public static int low = 0x7f100016;
    public static int mid = 0x7f100017;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 0x7f11001c;
    public static int applicationLabel = 0x7f11001e;
    public static int com_crashlytics_android_build_id = 0x7f110030;
    public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f110031;
    public static int default_web_client_id = 0x7f110044;
    public static int firebase_database_url = 0x7f11004b;
    public static int gcm_defaultSenderId = 0x7f11004d;
    public static int googleMapsApiKey = 0x7f11004f;
    public static int google_api_key = 0x7f110050;
    public static int google_app_id = 0x7f110051;
    public static int google_crash_reporting_api_key = 0x7f110052;
    public static int google_storage_bucket = 0x7f110053;
    public static int hailReconApiLocation = 0x7f110054;
    public static int hello_blank_fragment = 0x7f110055;
    public static int label_adjust = 0x7f110059;
    public static int label_brush = 0x7f11005a;
    public static int label_emoji = 0x7f11005b;
    public static int label_eraser = 0x7f11005c;
    public static int label_filter = 0x7f11005d;
    public static int label_sticker = 0x7f11005e;
    public static int label_text = 0x7f11005f;
    public static int project_id = 0x7f1100c9;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f12000b;
    public static int AppTheme_NoActionBar = 0x7f12000c;
    public static int EditText = 0x7f12012d;
    public static int HailRecon = 0x7f12012e;
    public static int HailRecon_Accented = 0x7f12012f;

    private style() {}
  }

  public static final class xml {
    public static int provider_paths = 0x7f140001;

    private xml() {}
  }
}
