package fr.selvonix.presence;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int colorAccent = 0x7f05002b;
        public static int colorPrimary = 0x7f05002c;
        public static int colorPrimaryDark = 0x7f05002d;
        public static int holari_background = 0x7f050043;
        public static int holari_presence_a = 0x7f050044;
        public static int holari_presence_b = 0x7f050045;
        public static int holari_surface = 0x7f050046;
        public static int holari_text_primary = 0x7f050047;
        public static int holari_text_secondary = 0x7f050048;
        public static int ic_launcher_background = 0x7f050049;
    }

    public static final class drawable {
        private drawable() {}

        public static int holari_app_icon = 0x7f070072;
        public static int holari_logo_color = 0x7f070073;
        public static int holari_logo_dark = 0x7f070074;
        public static int holari_logo_light = 0x7f070075;
        public static int holari_symbol_color = 0x7f070076;
        public static int holari_symbol_dark = 0x7f070077;
        public static int holari_symbol_light = 0x7f070078;
        public static int ic_launcher_background = 0x7f07007f;
        public static int ic_launcher_foreground = 0x7f070080;
        public static int ic_widget_refresh = 0x7f070085;
        public static int selvonix_logo = 0x7f0700a3;
        public static int splash = 0x7f0700a4;
        public static int widget_background_apart = 0x7f0700a9;
        public static int widget_background_together = 0x7f0700aa;
        public static int widget_live_dot = 0x7f0700ab;
    }

    public static final class font {
        private font() {}

        public static int manrope = 0x7f080000;
        public static int newsreader = 0x7f080001;
    }

    public static final class id {
        private id() {}

        public static int widget_detail = 0x7f0900ce;
        public static int widget_filament = 0x7f0900cf;
        public static int widget_fusion = 0x7f0900d0;
        public static int widget_live_dot = 0x7f0900d1;
        public static int widget_me_avatar = 0x7f0900d2;
        public static int widget_me_name = 0x7f0900d3;
        public static int widget_partner_avatar = 0x7f0900d4;
        public static int widget_partner_name = 0x7f0900d5;
        public static int widget_refresh = 0x7f0900d6;
        public static int widget_root = 0x7f0900d7;
        public static int widget_title = 0x7f0900d8;
        public static int widget_updated = 0x7f0900d9;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0c001c;
        public static int presence_couple_widget = 0x7f0c0027;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0f001e;
        public static int custom_url_scheme = 0x7f0f0046;
        public static int gcm_defaultSenderId = 0x7f0f0056;
        public static int google_api_key = 0x7f0f0057;
        public static int google_app_id = 0x7f0f0058;
        public static int google_crash_reporting_api_key = 0x7f0f0059;
        public static int google_storage_bucket = 0x7f0f005a;
        public static int package_name = 0x7f0f0063;
        public static int project_id = 0x7f0f0064;
        public static int title_activity_main = 0x7f0f0070;
        public static int widget_description = 0x7f0f0073;
        public static int widget_name = 0x7f0f0074;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f100005;
        public static int AppTheme_NoActionBar = 0x7f100006;
        public static int AppTheme_NoActionBarLaunch = 0x7f100007;
    }

    public static final class xml {
        private xml() {}

        public static int config = 0x7f120000;
        public static int file_paths = 0x7f120001;
        public static int presence_couple_widget_info = 0x7f120002;
    }
}
