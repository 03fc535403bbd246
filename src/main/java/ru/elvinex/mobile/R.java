package ru.elvinex.mobile;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_stat_absolut = 2130968606;
        public static int ic_launcher_background = 2130968604;
        public static int ic_launcher_foreground = 2130968605;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131361794;
        public static int google_app_id = 2131361838;
        public static int gcm_defaultSenderId = 2131361836;
        public static int google_storage_bucket = 2131361840;
        public static int project_id = 2131361918;
        public static int google_api_key = 2131361837;
        public static int google_crash_reporting_api_key = 2131361839;
        public static int logout = 2131361852;
        public static int open_site_hint = 2131361917;
        public static int back = 2131361796;

        public static int chat_list_title           = 2131361805;
        public static int chat_detail_empty         = 2131361804;
        public static int native_phase1_title       = 2131361909;

        public static int foreground_channel_name   = 2131361833;
        public static int foreground_channel_desc   = 2131361832;
        public static int foreground_notif_title    = 2131361835;
        public static int foreground_notif_text     = 2131361834;

        public static int chat_push_e2e_body        = 2131361806;

        public static int notification_unread_count = 2131361913;
        public static int open_full_version         = 2131361916;
        public static int absolut_splash_status     = 2131361792;
    }

    public static final class raw {
        private raw() {}
        public static int call_classic  = 2131296256;
        public static int call_pulse    = 2131296257;
        public static int call_soft     = 2131296258;
        public static int ringback_gudki = 2131296260;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules                 = 2131558400;
        public static int data_extraction_rules        = 2131558401;
        public static int file_paths                   = 2131558402;
    }

    public static final class style {
        private style() {}
        public static int Theme_ElvinexMobile = 2131427336;
    }

    public static final class dimen {
        private dimen() {}
        public static int pane_gap = 2130903064;
        public static int screen_horizontal_padding = 2130903065;
        public static int chat_list_width = 2130903041;
        public static int chat_list_item_min_height = 2130903040;
    }

    public static final class color {
        private color() {}
        public static int absolut_window_bg = 2130837504;
    }
}
