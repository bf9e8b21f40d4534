package org.pelnevel.trafficmonitor;

public final class R {

     public static final class styleable {
        public static final int[] FontFamily = {2130771974, 2130771975, 2130771976, 2130771977, 2130771978, 2130771979};
        public static final int FontFamilyFont_font = 1;
        public static final int FontFamilyFont_fontStyle = 0;
        public static final int FontFamilyFont_fontWeight = 2;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 3;
        public static final int FontFamily_fontProviderFetchStrategy = 4;
        public static final int FontFamily_fontProviderFetchTimeout = 5;
        public static final int FontFamily_fontProviderPackage = 1;
        public static final int FontFamily_fontProviderQuery = 2;
        public static final int[] FontFamilyFont = {2130771980, 2130771981, 2130771982};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] LoadingImageView = {2130771968, 2130771969, 2130771970};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        public static final int[] SignInButton = {2130771971, 2130771972, 2130771973};
    }

    public static final class style {
        public static final int AppBaseTheme = 2131296262;
        public static final int AppTheme = 2131296263;
        public static final int BaseUnityTheme = 2131296278;
        public static final int FloatingActivityTheme = 2131296264;
        public static final int TextAppearance_Compat_Notification = 2131296270;
        public static final int TextAppearance_Compat_Notification_Info = 2131296271;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131296265;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131296276;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131296269;
        public static final int TextAppearance_Compat_Notification_Media = 2131296266;
        public static final int TextAppearance_Compat_Notification_Time = 2131296272;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131296267;
        public static final int TextAppearance_Compat_Notification_Title = 2131296273;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131296268;
        public static final int UnityThemeSelector = 2131296277;
        public static final int UnityThemeSelector_Translucent = 2131296279;
        public static final int Widget_Compat_NotificationActionContainer = 2131296274;
        public static final int Widget_Compat_NotificationActionText = 2131296275;
        public static final int tw__Button = 2131296256;
        public static final int tw__ButtonBar = 2131296258;
        public static final int tw__Button_Light = 2131296257;
        public static final int tw__Permission_Container = 2131296259;
        public static final int tw__Permission_Description = 2131296260;
        public static final int tw__Permission_Title = 2131296261;
    }

    public static final class string {
        public static final int kit_name = 2131099678;
        public static final int status_bar_notification_info_overflow = 2131099721;
        public static final int tw__allow_btn_txt = 2131099679;
        public static final int tw__login_btn_txt = 2131099680;
        public static final int tw__not_now_btn_txt = 2131099681;
        public static final int tw__share_email_desc = 2131099682;
        public static final int tw__share_email_title = 2131099683;
        public static final int accessibility_service_description = 2131099684;
        public static final int app_name = 2131099648;
        public static final int button_text_login = 2131099649;
        public static final int button_text_purchase = 2131099650;
        public static final int cancel = 2131099651;
        public static final int check_value = 2131099652;
        public static final int demo_btn_ok = 2131099653;
        public static final int demo_choess_money = 2131099654;
        public static final int demo_input_amount = 2131099655;
        public static final int demo_islogin = 2131099656;
        public static final int demo_mibi_to_rmb = 2131099657;
        public static final int demo_pay_amount_100yuan = 2131099658;
        public static final int demo_pay_amount_10yuan = 2131099659;
        public static final int demo_pay_amount_1yuan = 2131099660;
        public static final int demo_pay_amount_500yuan = 2131099661;
        public static final int demo_pay_amount_50yuan = 2131099662;
        public static final int demo_pay_amount_5yuan = 2131099663;
        public static final int demo_payment_cancel = 2131099664;
        public static final int demo_payment_failde = 2131099665;
        public static final int demo_payment_please_login = 2131099666;
        public static final int demo_payment_success = 2131099667;
        public static final int demo_tip = 2131099668;
        public static final int demo_tip1 = 2131099669;
        public static final int demo_tip_text = 2131099670;
        public static final int hello_world = 2131099671;
        public static final int in_app_friends = 2131099672;
        public static final int np_toolbar_back = 2131099689;
        public static final int np_toolbar_done = 2131099692;
        public static final int np_toolbar_forward = 2131099690;
        public static final int np_toolbar_reload = 2131099691;
        public static final int ok = 2131099673;
        public static final int out_app_friends = 2131099674;
        public static final int should_send_message = 2131099675;
        public static final int update_me = 2131099676;
        public static final int useheart = 2131099677;
        public static final int google_app_id = 2131099702;
        public static final int default_web_client_id = 2131099703;
        public static final int google_api_key = 2131099700;
        public static final int google_crash_reporting_api_key = 2131099701;
        public static final int project_id = 2131099699;
        public static final int gcm_defaultSenderId = 2131099697;
        public static final int google_storage_bucket = 2131099698;
        public static final int firebase_database_url = 2131099696;
        public static final int gameservices_app_misconfigured = 2131099694;
        public static final int gameservices_license_failed = 2131099695;
        public static final int gameservices_sign_in_failed = 2131099693;
        public static final int fillsurvey = 2131099685;
        public static final int rateyourexperience = 2131099686;
        public static final int com_crashlytics_android_build_id = 2131099687;
        public static final int Loading = 2131099688;
        public static final int common_google_play_services_enable_button = 2131099705;
        public static final int common_google_play_services_enable_text = 2131099706;
        public static final int common_google_play_services_enable_title = 2131099707;
        public static final int common_google_play_services_install_button = 2131099708;
        public static final int common_google_play_services_install_text = 2131099709;
        public static final int common_google_play_services_install_title = 2131099710;
        public static final int common_google_play_services_notification_ticker = 2131099711;
        public static final int common_google_play_services_unknown_issue = 2131099704;
        public static final int common_google_play_services_unsupported_text = 2131099712;
        public static final int common_google_play_services_update_button = 2131099713;
        public static final int common_google_play_services_update_text = 2131099714;
        public static final int common_google_play_services_update_title = 2131099715;
        public static final int common_google_play_services_updating_text = 2131099716;
        public static final int common_google_play_services_wear_update_text = 2131099717;
        public static final int common_open_on_phone = 2131099718;
        public static final int common_signin_button_text = 2131099719;
        public static final int common_signin_button_text_long = 2131099720;
    }

     public static final class raw {
        public static final int nativeplugins = 2131034112;
        public static final int tw__cacerts = 2131034113;
    }

     public static final class layout {
        public static final int empty_notification = 2130903040;
        public static final int hud = 2130903041;
        public static final int mio_activity_paylist = 2130903042;
        public static final int mio_item_pay = 2130903043;
        public static final int notification_action = 2130903044;
        public static final int notification_action_tombstone = 2130903045;
        public static final int notification_media_action = 2130903046;
        public static final int notification_media_cancel_action = 2130903047;
        public static final int notification_template_big_media = 2130903048;
        public static final int notification_template_big_media_custom = 2130903049;
        public static final int notification_template_big_media_narrow = 2130903050;
        public static final int notification_template_big_media_narrow_custom = 2130903051;
        public static final int notification_template_custom_big = 2130903052;
        public static final int notification_template_icon_group = 2130903053;
        public static final int notification_template_lines_media = 2130903054;
        public static final int notification_template_media = 2130903055;
        public static final int notification_template_media_custom = 2130903056;
        public static final int notification_template_part_chronometer = 2130903057;
        public static final int notification_template_part_time = 2130903058;
        public static final int np_camera_picture_layout = 2130903059;
        public static final int np_progressbar_layout = 2130903060;
        public static final int np_webview_layout = 2130903061;
        public static final int rating_notification = 2130903062;
        public static final int rating_notification_small = 2130903063;
        public static final int tw__activity_oauth = 2130903064;
        public static final int tw__activity_share_email = 2130903065;
    }

     public static final class integer {
        public static final int cancel_button_image_alpha = 2131361793;
        public static final int google_play_services_version = 2131361792;
        public static final int status_bar_notification_info_maxnum = 2131361794;
    }

     public static final class id {
        public static final int adjust_height = 2131492869;
        public static final int adjust_width = 2131492870;
        public static final int none = 2131492871;
        public static final int standard = 2131492873;
        public static final int wide = 2131492874;
        public static final int async = 2131492878;
        public static final int blocking = 2131492879;
        public static final int forever = 2131492880;
        public static final int italic = 2131492881;
        public static final int line1 = 2131492864;
        public static final int line3 = 2131492865;
        public static final int normal = 2131492882;
        public static final int text = 2131492866;
        public static final int text2 = 2131492867;
        public static final int imageView = 2131492940;
        public static final int action0 = 2131492897;
        public static final int action_divider = 2131492901;
        public static final int end_padder = 2131492913;
        public static final int ll_container = 2131492887;
        public static final int tv_purchase_name = 2131492888;
        public static final int tv_name = 2131492892;
        public static final int dark = 2131492876;
        public static final int light = 2131492877;
        public static final int auto = 2131492875;
        public static final int icon_only = 2131492872;
        public static final int title = 2131492868;
        public static final int act_item_arrow = 2131492893;
        public static final int action_container = 2131492894;
        public static final int action_image = 2131492895;
        public static final int action_text = 2131492896;
        public static final int actions = 2131492911;
        public static final int btn1 = 2131492933;
        public static final int btn2 = 2131492934;
        public static final int btn3 = 2131492935;
        public static final int btn4 = 2131492936;
        public static final int btn5 = 2131492937;
        public static final int cancel_action = 2131492898;
        public static final int chronometer = 2131492906;
        public static final int downText = 2131492884;
        public static final int dwarning = 2131492883;
        public static final int icon = 2131492908;
        public static final int icon_group = 2131492912;
        public static final int info = 2131492907;
        public static final int iv_logo = 2131492891;
        public static final int lv_pay = 2131492890;
        public static final int media_actions = 2131492900;
        public static final int notification_background = 2131492910;
        public static final int notification_main_column = 2131492903;
        public static final int notification_main_column_container = 2131492902;
        public static final int np_camera_capture_button = 2131492916;
        public static final int np_camera_picture_root_layout = 2131492914;
        public static final int np_camera_retake_button = 2131492917;
        public static final int np_camera_select_button = 2131492918;
        public static final int np_progressbar_bottom_spacer = 2131492922;
        public static final int np_progressbar_root = 2131492919;
        public static final int np_progressbar_spinner = 2131492921;
        public static final int np_toolbar_back = 2131492925;
        public static final int np_toolbar_close = 2131492928;
        public static final int np_toolbar_forward = 2131492926;
        public static final int np_toolbar_reload = 2131492927;
        public static final int np_toolbar_top_spacer = 2131492920;
        public static final int np_topbar_layout = 2131492924;
        public static final int np_webview = 2131492930;
        public static final int np_webview_closebutton = 2131492931;
        public static final int np_webview_frameLayout = 2131492929;
        public static final int np_webview_root_layout = 2131492923;
        public static final int right_icon = 2131492909;
        public static final int right_side = 2131492904;
        public static final int status_bar_latest_event_content = 2131492899;
        public static final int textBody = 2131492932;
        public static final int texture = 2131492915;
        public static final int time = 2131492905;
        public static final int tv_price = 2131492889;
        public static final int tw__allow_btn = 2131492943;
        public static final int tw__not_now_btn = 2131492942;
        public static final int tw__share_email_desc = 2131492941;
        public static final int tw__spinner = 2131492939;
        public static final int tw__web_view = 2131492938;
        public static final int upText = 2131492886;
        public static final int uwarning = 2131492885;
    }

    public static final class drawable {
        public static final int app_icon = 2130837504;
        public static final int app_icon_round = 2130837507;
        public static final int ic_launcher = 2130837529;
        public static final int googleg_disabled_color_18 = 2130837527;
        public static final int googleg_standard_color_18 = 2130837528;
        public static final int mio_list_item_single_bg_60_n = 2130837536;
        public static final int mio_list_item_single_bg_60_p = 2130837537;
        public static final int mio_mipay_payment_arrow = 2130837539;
        public static final int common_google_signin_btn_text_disabled = 2130837522;
        public static final int notification_template_icon_bg = 2130837569;
        public static final int tw__ic_logo_default = 2130837557;
        public static final int common_google_signin_btn_icon_light_focused = 2130837515;
        public static final int mio_btn_bg_click = 2130837531;
        public static final int common_google_signin_btn_icon_dark = 2130837509;
        public static final int notification_bg_normal = 2130837548;
        public static final int mio_pad_bg_float_win = 2130837541;
        public static final int mio_btn_bg = 2130837530;
        public static final int common_google_signin_btn_icon_light_normal_background = 2130837517;
        public static final int common_google_signin_btn_icon_light_normal = 2130837516;
        public static final int notify_panel_notification_icon_bg = 2130837552;
        public static final int notification_icon_background = 2130837550;
        public static final int common_google_signin_btn_text_dark = 2130837518;
        public static final int mio_mipay_payment_wx = 2130837540;
        public static final int common_full_open_on_phone = 2130837508;
        public static final int mio_selector_mipayment_item = 2130837542;
        public static final int notification_action_background = 2130837543;
        public static final int common_google_signin_btn_text_dark_normal = 2130837520;
        public static final int app_icon_custom_coloured = 2130837505;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837511;
        public static final int mio_img_title = 2130837535;
        public static final int common_google_signin_btn_text_light_focused = 2130837524;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2130837512;
        public static final int common_google_signin_btn_text_light = 2130837523;
        public static final int notification_bg = 2130837544;
        public static final int mio_icon_login_wait = 2130837534;
        public static final int common_google_signin_btn_icon_light = 2130837514;
        public static final int mio_btn_change_account_sel = 2130837533;
        public static final int mio_mipay_payment_alipay = 2130837538;
        public static final int tw__login_btn = 2130837558;
        public static final int common_google_signin_btn_icon_disabled = 2130837513;
        public static final int notification_tile_bg = 2130837551;
        public static final int mio_btn_change_account_nor = 2130837532;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837510;
        public static final int np_webview_reload_button_normal = 2130837556;
        public static final int app_icon_custom_white = 2130837506;
        public static final int common_google_signin_btn_text_dark_focused = 2130837519;
        public static final int common_google_signin_btn_text_dark_normal_background = 2130837521;
        public static final int common_google_signin_btn_text_light_normal = 2130837525;
        public static final int common_google_signin_btn_text_light_normal_background = 2130837526;
        public static final int notification_bg_low = 2130837545;
        public static final int notification_bg_low_normal = 2130837546;
        public static final int notification_bg_low_pressed = 2130837547;
        public static final int notification_bg_normal_pressed = 2130837549;
        public static final int notification_template_icon_low_bg = 2130837570;
        public static final int np_webview_back_button_normal = 2130837553;
        public static final int np_webview_close_button_normal = 2130837554;
        public static final int np_webview_forward_button_normal = 2130837555;
        public static final int tw__login_btn_default = 2130837559;
        public static final int tw__login_btn_default_light = 2130837560;
        public static final int tw__login_btn_disabled = 2130837561;
        public static final int tw__login_btn_light = 2130837562;
        public static final int tw__login_btn_pressed = 2130837563;
        public static final int tw__login_btn_pressed_light = 2130837564;
        public static final int tw__login_btn_text_color_light = 2130837565;
        public static final int tw__share_email_header = 2130837566;
        public static final int tw__transparent = 2130837567;
        public static final int warning_icon = 2130837568;
    }

     public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131230736;
        public static final int compat_button_inset_vertical_material = 2131230737;
        public static final int compat_button_padding_horizontal_material = 2131230738;
        public static final int compat_button_padding_vertical_material = 2131230739;
        public static final int compat_control_corner_material = 2131230740;
        public static final int notification_action_icon_size = 2131230741;
        public static final int notification_action_text_size = 2131230742;
        public static final int notification_big_circle_margin = 2131230743;
        public static final int notification_content_margin_start = 2131230733;
        public static final int notification_large_icon_height = 2131230744;
        public static final int notification_large_icon_width = 2131230745;
        public static final int notification_main_column_padding_top = 2131230734;
        public static final int notification_media_narrow_margin = 2131230735;
        public static final int notification_right_icon_size = 2131230746;
        public static final int notification_right_side_padding_top = 2131230732;
        public static final int notification_small_icon_background_padding = 2131230747;
        public static final int notification_small_icon_size_as_large = 2131230748;
        public static final int notification_subtext_size = 2131230749;
        public static final int notification_top_pad = 2131230750;
        public static final int notification_top_pad_large_text = 2131230751;
        public static final int tw__padding_permission_horizontal_container = 2131230728;
        public static final int tw__btn_bar_margin_left = 2131230720;
        public static final int tw__btn_bar_margin_right = 2131230721;
        public static final int tw__login_btn_drawable_padding = 2131230722;
        public static final int tw__login_btn_height = 2131230723;
        public static final int tw__login_btn_left_padding = 2131230724;
        public static final int tw__login_btn_radius = 2131230725;
        public static final int tw__login_btn_right_padding = 2131230726;
        public static final int tw__login_btn_text_size = 2131230727;
        public static final int tw__padding_permission_vertical_container = 2131230729;
        public static final int tw__permission_description_text_size = 2131230730;
        public static final int tw__permission_title_text_size = 2131230731;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_light_pressed = 2131165202;
        public static final int notification_action_color_filter = 2131165206;
        public static final int notification_icon_bg_color = 2131165207;
        public static final int common_google_signin_btn_text_light = 2131165211;
        public static final int primary_text_default_material_dark = 2131165204;
        public static final int common_google_signin_btn_text_dark_disabled = 2131165196;
        public static final int common_google_signin_btn_text_dark_default = 2131165195;
        public static final int common_google_signin_btn_text_light_focused = 2131165201;
        public static final int notification_material_background_media_default_color = 2131165203;
        public static final int ripple_material_light = 2131165208;
        public static final int secondary_text_default_material_dark = 2131165205;
        public static final int secondary_text_default_material_light = 2131165209;
        public static final int common_google_signin_btn_tint = 2131165212;
        public static final int common_google_signin_btn_text_dark_pressed = 2131165198;
        public static final int common_google_signin_btn_text_light_default = 2131165199;
        public static final int common_google_signin_btn_text_dark_focused = 2131165197;
        public static final int common_google_signin_btn_text_light_disabled = 2131165200;
        public static final int common_google_signin_btn_text_dark = 2131165210;
        public static final int np_semi_transparent = 2131165193;
        public static final int np_topbar_color = 2131165191;
        public static final int np_transparent = 2131165192;
        public static final int np_webview_override_loading_color = 2131165194;
        public static final int tw__blue_default = 2131165184;
        public static final int tw__blue_pressed = 2131165185;
        public static final int tw__blue_pressed_light = 2131165186;
        public static final int tw__light_gray = 2131165187;
        public static final int tw__medium_gray = 2131165188;
        public static final int tw__solid_white = 2131165189;
        public static final int tw__transparent = 2131165190;
    }
    public static final class xml {
        public static final int accessibility_settings = 2130968576;
        public static final int nativeplugins_file_paths = 2130968577;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131427328;
    }

    public static final class attr {
        public static final int font = 2130771981;
        public static final int buttonSize = 2130771971;
        public static final int circleCrop = 2130771970;
        public static final int colorScheme = 2130771972;
        public static final int fontProviderAuthority = 2130771974;
        public static final int fontProviderCerts = 2130771977;
        public static final int fontProviderFetchStrategy = 2130771978;
        public static final int fontProviderFetchTimeout = 2130771979;
        public static final int fontProviderPackage = 2130771975;
        public static final int fontProviderQuery = 2130771976;
        public static final int fontStyle = 2130771980;
        public static final int fontWeight = 2130771982;
        public static final int imageAspectRatio = 2130771969;
        public static final int imageAspectRatioAdjust = 2130771968;
        public static final int scopeUris = 2130771973;
    }
}
