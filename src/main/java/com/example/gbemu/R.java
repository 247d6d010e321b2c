package com.example.gbemu;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int accent_blue           = 2131034137;
        public static int accent_purple         = 2131034140;
        public static int bg_dark               = 2131034147;
        public static int ic_launcher_background = 2131034210;

        public static int text_primary          = 2131034887;
        public static int text_secondary        = 2131034888;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int action_button                 = 2131165303;
        public static int action_button_b_wood          = 2131165304;
        public static int action_button_v09             = 2131165305;
        public static int action_button_wood            = 2131165306;
        public static int app_background                = 2131165307;
        public static int brand_header                  = 2131165310;
        public static int brand_header_v21              = 2131165311;
        public static int button_primary                = 2131165320;
        public static int control_button                = 2131165321;
        public static int footer_card                   = 2131165327;
        public static int footer_info_bubble            = 2131165328;
        public static int footer_wood                   = 2131165329;
        public static int handheld_shell                = 2131165330;
        public static int indicator_active              = 2131165350;
        public static int indicator_inactive            = 2131165351;
        public static int industrial_badge              = 2131165352;
        public static int industrial_cover_slot         = 2131165353;
        public static int industrial_header             = 2131165354;
        public static int industrial_module             = 2131165355;
        public static int industrial_pod                = 2131165356;
        public static int industrial_screen_shell       = 2131165357;
        public static int industrial_seek_thumb         = 2131165358;
        public static int industrial_seekbar            = 2131165359;
        public static int industrial_tile_button        = 2131165360;
        public static int library_card                  = 2131165361;
        public static int metal_button                  = 2131165383;
        public static int nes_city_icon_v063             = 2131165422;
        public static int nes_city_icon_v064_padded      = 2131165423;
        public static int nes_skin_v54                  = 2131165424;
        public static int nes_skin_v55                  = 2131165425;
        public static int overlay_panel_dark            = 2131165439;
        public static int plain_action_button           = 2131165440;
        public static int plain_button                  = 2131165441;
        public static int plain_button_primary          = 2131165442;
        public static int plain_panel                   = 2131165443;
        public static int plain_root                    = 2131165444;
        public static int plain_screen_frame            = 2131165445;
        public static int plain_slot_button             = 2131165446;
        public static int screen_frame                  = 2131165447;
        public static int screen_wood_frame             = 2131165448;
        public static int seekbar_invisible_track        = 2131165449;
        public static int skin_v23                      = 2131165450;
        public static int start_select_button           = 2131165451;
        public static int status_card                   = 2131165452;
        public static int touch_hitbox_oval             = 2131165456;
        public static int touch_hitbox_round            = 2131165457;
        public static int version_badge                 = 2131165458;
        public static int volume_backdrop               = 2131165459;
        public static int wood_button                   = 2131165460;
        public static int wood_header                   = 2131165461;
        public static int wood_panel                    = 2131165462;
        public static int wood_root                     = 2131165463;
    }

    public static final class id {

        private id() {
        }

        public static int aButton        = 2131230734;
        public static int bButton        = 2131230802;
        public static int diagnoseButton = 2131230852;
        public static int dpadView       = 2131230860;
        public static int fullscreenAButton = 2131230899;
        public static int fullscreenBButton = 2131230900;
        public static int fullscreenButton  = 2131230901;
        public static int fullscreenDpadView = 2131230902;
        public static int fullscreenExitButton = 2131230903;
        public static int fullscreenOverlay = 2131230904;
        public static int fullscreenPauseButton = 2131230905;
        public static int fullscreenScreen = 2131230906;
        public static int fullscreenSelectButton = 2131230907;
        public static int fullscreenStartButton = 2131230908;
        public static int gamepadStatus  = 2131230910;
        public static int infoButton     = 2131230932;
        public static int loadStateButton = 2131230949;
        public static int mainScroll     = 2131230951;
        public static int muteButton     = 2131231010;
        public static int nesA = 2131231018;
        public static int nesB = 2131231019;
        public static int nesBottomActions = 2131231020;
        public static int nesControllerPanel = 2131231021;
        public static int nesCopyLog = 2131231022;
        public static int nesCoverCard = 2131231023;
        public static int nesCoverImage = 2131231024;
        public static int nesCoverMeta = 2131231025;
        public static int nesCoverSource = 2131231026;
        public static int nesCoverTitle = 2131231027;
        public static int nesDpad = 2131231028;
        public static int nesExitFullscreen = 2131231029;
        public static int nesFooter = 2131231030;
        public static int nesFullscreen = 2131231031;
        public static int nesGamepad1 = 2131231032;
        public static int nesGamepad2 = 2131231033;
        public static int nesGamepad3 = 2131231034;
        public static int nesGamepad4 = 2131231035;
        public static int nesGamepadPanel = 2131231036;
        public static int nesGamepadStatus = 2131231037;
        public static int nesHeaderPanel = 2131231038;
        public static int nesInfo = 2131231039;
        public static int nesInputStatus = 2131231040;
        public static int nesLoad1 = 2131231041;
        public static int nesLoad2 = 2131231042;
        public static int nesLoad3 = 2131231043;
        public static int nesLoad4 = 2131231044;
        public static int nesMainDeck = 2131231045;
        public static int nesNetplay = 2131231046;
        public static int nesOpen = 2131231047;
        public static int nesOptions = 2131231048;
        public static int nesPerfStatus = 2131231049;
        public static int nesReset = 2131231050;
        public static int nesRightStatusPanel = 2131231051;
        public static int nesRoot = 2131231052;
        public static int nesRun = 2131231053;
        public static int nesSave1 = 2131231054;
        public static int nesSave2 = 2131231055;
        public static int nesSave3 = 2131231056;
        public static int nesSave4 = 2131231057;
        public static int nesScreen = 2131231058;
        public static int nesScreenFrame = 2131231059;
        public static int nesSelect = 2131231060;
        public static int nesSkinBackground = 2131231061;
        public static int nesStart       = 2131231062;
        public static int nesStatus      = 2131231063;
        public static int nesUtilityStatusPanel = 2131231064;
        public static int nesVersionText = 2131231065;
        public static int nesVolumeBackdrop = 2131231066;
        public static int nesVolumePercent = 2131231067;
        public static int nesVolumeSeek = 2131231068;
        public static int openRomButton  = 2131231078;
        public static int resetButton    = 2131231116;
        public static int runPauseButton = 2131231124;
        public static int runtimeStatus  = 2131231125;
        public static int saveStateButton = 2131231126;
        public static int screen         = 2131231131;
        public static int selectButton   = 2131231147;
        public static int skinBackground = 2131231156;
        public static int startButton    = 2131231175;
        public static int statusText     = 2131231181;
        public static int volumeLabel    = 2131231247;
        public static int volumeSeek     = 2131231248;
    }

    public static final class layout {

        private layout() {
        }

        public static int activity_main = 2131427356;
        public static int activity_nes  = 2131427357;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher            = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round      = 2131558402;
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 2131689500;
        public static int nes_copy_log = 2131689627;
        public static int nes_cover_content_description = 2131689628;
        public static int nes_cover_meta_placeholder = 2131689629;
        public static int nes_cover_searching = 2131689630;
        public static int nes_cpu_reset = 2131689631;
        public static int nes_dpad_content_description = 2131689632;
        public static int nes_feature_line = 2131689633;
        public static int nes_game_placeholder = 2131689634;
        public static int nes_gamepad_disconnected = 2131689635;
        public static int nes_initial_status = 2131689636;
        public static int nes_input_placeholder = 2131689637;
        public static int nes_library_title = 2131689638;
        public static int nes_open_rom  = 2131689639;
        public static int nes_perf_placeholder = 2131689640;
        public static int nes_screen_content_description = 2131689641;
        public static int nes_select    = 2131689642;
        public static int nes_start     = 2131689643;
        public static int nes_start_game  = 2131689644;
        public static int nes_title     = 2131689645;
    }

    public static final class style {

        private style() {
        }

        public static int Theme_GBEmu = 2131755559;
    }
}
