package com.zenvotor.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int brand_bg = 2131034114;
        public static int brand_green = 2131034115;
    }

    public static final class drawable {
        private drawable() {}
        public static int achv_bg_1 = 2131165187;
        public static int achv_bg_2 = 2131165188;
        public static int achv_bg_3 = 2131165189;
        public static int achv_bg_4 = 2131165190;
        public static int card_portrait_001 = 2131165191;
        public static int card_portrait_003 = 2131165192;
        public static int card_portrait_004 = 2131165193;
        public static int card_portrait_005 = 2131165194;
        public static int card_portrait_006 = 2131165195;
        public static int card_portrait_007 = 2131165196;
        public static int card_portrait_008 = 2131165197;
        public static int card_portrait_009 = 2131165198;
        public static int card_portrait_010 = 2131165199;
        public static int card_portrait_011 = 2131165200;
        public static int card_portrait_014 = 2131165201;
        public static int card_portrait_015 = 2131165202;
        public static int zenvotor_logo = 2131165222;
        public static int empty_events = 2131165223;
        public static int empty_feed = 2131165224;
        public static int empty_following = 2131165225;
        public static int home_achievements = 2131165309;
        public static int home_club = 2131165310;
        public static int home_hero = 2131165311;
        public static int home_practice = 2131165312;
        public static int home_tournaments = 2131165313;
        public static int ic_arrow_back = 2131165314;
        public static int ic_arrow_right = 2131165315;
        public static int ic_arrow_up = 2131165316;
        public static int ic_bars = 2131165317;
        public static int ic_bell = 2131165318;
        public static int ic_block = 2131165319;
        public static int ic_board = 2131165320;
        public static int ic_bolt = 2131165321;
        public static int ic_calendar = 2131165322;
        public static int ic_camera = 2131165329;
        public static int ic_cash = 2131165330;
        public static int ic_check = 2131165331;
        public static int ic_chevron_down = 2131165332;
        public static int ic_chevron_right = 2131165333;
        public static int ic_clock = 2131165334;
        public static int ic_close = 2131165335;
        public static int ic_coins = 2131165336;
        public static int ic_comment = 2131165337;
        public static int ic_crown = 2131165338;
        public static int ic_dart = 2131165339;
        public static int ic_edit = 2131165340;
        public static int ic_flag = 2131165341;
        public static int ic_flame = 2131165342;
        public static int ic_gear = 2131165343;
        public static int ic_hand = 2131165344;
        public static int ic_heart = 2131165345;
        public static int ic_heart_line = 2131165346;
        public static int ic_help = 2131165347;
        public static int ic_home = 2131165348;
        public static int ic_info = 2131165349;
        public static int ic_key = 2131165350;
        public static int ic_link = 2131165351;
        public static int ic_lock = 2131165352;
        public static int ic_map = 2131165353;
        public static int ic_menu = 2131165354;
        public static int ic_mode_bot = 2131165355;
        public static int ic_mode_checkout = 2131165356;
        public static int ic_mode_clock = 2131165357;
        public static int ic_mode_sparring = 2131165358;
        public static int ic_more = 2131165359;
        public static int ic_palette = 2131165360;
        public static int ic_people = 2131165361;
        public static int ic_person = 2131165362;
        public static int ic_pin = 2131165363;
        public static int ic_plus = 2131165364;
        public static int ic_publish = 2131165365;
        public static int ic_repost = 2131165366;
        public static int ic_search = 2131165367;
        public static int ic_share = 2131165368;
        public static int ic_share_facebook = 2131165369;
        public static int ic_share_instagram = 2131165370;
        public static int ic_share_x = 2131165371;
        public static int ic_sign_out = 2131165372;
        public static int ic_signal = 2131165373;
        public static int ic_sparkle = 2131165374;
        public static int ic_star = 2131165375;
        public static int ic_star_line = 2131165376;
        public static int ic_target = 2131165377;
        public static int ic_traces = 2131165378;
        public static int ic_trash = 2131165379;
        public static int ic_trophy = 2131165380;
        public static int ic_undo = 2131165381;
        public static int ic_venue = 2131165382;
        public static int mark_facebook = 2131165383;
        public static int mark_google = 2131165384;
        public static int match_bg_1 = 2131165385;
        public static int match_bg_1_hd = 2131165386;
        public static int match_bg_2 = 2131165387;
        public static int match_bg_2_hd = 2131165388;
        public static int match_bg_3 = 2131165389;
        public static int match_bg_3_hd = 2131165390;
        public static int match_bg_4 = 2131165391;
        public static int match_bg_4_hd = 2131165392;
        public static int practice_art_atc = 2131165406;
        public static int practice_art_bot = 2131165407;
        public static int practice_art_co = 2131165408;
        public static int practice_art_local = 2131165409;
        public static int practice_art_sprint = 2131165410;
        public static int tour_bg_1 = 2131165411;
        public static int tour_bg_2 = 2131165412;
        public static int tour_bg_3 = 2131165413;
        public static int tour_bg_4 = 2131165414;
        public static int tour_bg_5 = 2131165415;
        public static int trace_bg_1 = 2131165416;
        public static int trace_bg_1_hd = 2131165417;
        public static int trace_bg_2 = 2131165418;
        public static int trace_bg_2_hd = 2131165419;
        public static int trace_bg_3 = 2131165420;
        public static int trace_bg_3_hd = 2131165421;
        public static int trace_bg_4 = 2131165422;
        public static int trace_bg_4_hd = 2131165423;
        public static int trace_bg_5 = 2131165424;
        public static int trace_bg_5_hd = 2131165425;
    }

    public static final class font {
        private font() {}
        public static int inter = 2131230720;
        public static int inter_bold = 2131230721;
        public static int inter_medium = 2131230722;
        public static int inter_regular = 2131230723;
        public static int inter_semibold = 2131230724;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class string {
        private string() {}
        public static int gcm_defaultSenderId = 2131689551;
        public static int google_api_key = 2131689552;
        public static int google_app_id = 2131689553;
        public static int google_crash_reporting_api_key = 2131689554;
        public static int google_storage_bucket = 2131689555;
        public static int project_id = 2131689556;
    }

    public static final class style {
        private style() {}
        public static int Theme_Zenvotor = 2131755050;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 2131886080;
    }
}
