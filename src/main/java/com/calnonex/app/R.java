package com.calnonex.app;

public final class R {

    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131099716;
        private color() {}
    }

    public static final class drawable {
        public static int app_icon = 2131230799;
        public static int prayer_widget_bg = 2131230851;
        public static int prayer_widget_next = 2131230852;
        public static int prayer_widget_pill = 2131230853;
        private drawable() {}
    }

    public static final class id {
        public static int pn_asr = 2131296392;
        public static int pn_dhuhr = 2131296393;
        public static int pn_fajr = 2131296394;
        public static int pn_isha = 2131296395;
        public static int pn_maghrib = 2131296396;
        public static int pn_title = 2131296397;
        public static int pw_asr = 2131296400;
        public static int pw_city = 2131296401;
        public static int pw_dhuhr = 2131296402;
        public static int pw_fajr = 2131296403;
        public static int pw_iftar = 2131296404;
        public static int pw_imsak = 2131296405;
        public static int pw_isha = 2131296406;
        public static int pw_left = 2131296407;
        public static int pw_maghrib = 2131296408;
        public static int pw_next = 2131296409;
        public static int pw_root = 2131296410;
        public static int pw_sunrise = 2131296411;
        public static int qw_ayah = 2131296412;
        public static int qw_kh = 2131296413;
        public static int qw_kh_bar = 2131296414;
        public static int qw_kh_row = 2131296415;
        public static int qw_ref = 2131296416;
        public static int qw_root = 2131296417;
        private id() {}
    }

    public static final class layout {
        public static int prayer_notif = 2131492914;
        public static int prayer_widget = 2131492915;
        public static int quran_widget = 2131492916;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
        private mipmap() {}
    }

    public static final class raw {
        public static int azan1 = 2131623936;
        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int gcm_defaultSenderId = 2131689536;
        public static int google_api_key = 2131689540;
        public static int google_app_id = 2131689541;
        public static int google_crash_reporting_api_key = 2131689542;
        public static int google_storage_bucket = 2131689543;
        public static int prayer_widget_desc = 2131689545;
        public static int prayer_widget_label = 2131689546;
        public static int project_id = 2131689547;
        public static int quran_widget_desc = 2131689548;
        public static int quran_widget_label = 2131689549;
        private string() {}
    }

    public static final class style {
        public static int PrayerCell = 2131755180;
        public static int PrayerNotifCell = 2131755181;
        private style() {}
    }

    public static final class xml {
        public static int config = 2131886080;
        public static int file_paths = 2131886081;
        public static int prayer_widget_info = 2131886082;
        public static int quran_widget_info = 2131886083;
        private xml() {}
    }
}
