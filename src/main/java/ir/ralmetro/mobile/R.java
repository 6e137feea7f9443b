package ir.ralmetro.mobile;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_stat_hozoorino = 0x7f070076;
        public static int ic_launcher_foreground = 0x7f070075;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;

        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001b;

        public static int project_id = 0x7f0e0043;

        public static int gcm_defaultSenderId = 0x7f0e003b;

        public static int fcm_channel_description = 0x7f0e0030;

        public static int fcm_channel_name = 0x7f0e0031;

        public static int fcm_default_channel_id = 0x7f0e0032;

        public static int google_api_key = 0x7f0e003f;

        public static int google_app_id = 0x7f0e0040;

        public static int google_crash_reporting_api_key = 0x7f0e0041;

        public static int google_storage_bucket = 0x7f0e0042;

        private string() {}
    }

    public static final class color {
        public static int presenceino_red = 0x7f05004d;

        private color() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0f0005;

        private style() {}
    }
}
