package tech.pelvenix.wifispeaker;

public final class R {

    private R() {
    }

    public static final class id {
        private id() {
        }

        public static int profileRow = 2131296585;
        public static int actionHint = 2131296304;
        public static int status = 2131296651;
        public static int subtitle = 2131296658;
        public static int title = 2131296690;
        public static int statusPill = 2131296653;
        public static int statusDot = 2131296652;
        public static int latencyGraph = 2131296468;
        public static int connectionCard = 2131296365;
        public static int connectionEmpty = 2131296366;
        public static int valueLatency = 2131296714;
        public static int connectionRows = 2131296367;
        public static int valueIp = 2131296713;
        public static int valuePort = 2131296715;
        public static int dialogIp = 2131296390;
        public static int dialogPort = 2131296391;
        public static int settingsButton = 2131296622;
        public static int headerRow = 2131296445;
        public static int heroSection = 2131296447;
        public static int powerButton = 2131296583;
    }

    public static final class color {
        private color() {
        }

        public static int idle = 2131034214;
        public static int live = 2131034215;
        public static int accent = 2131034137;
        public static int surface = 2131034888;
        public static int accent_dim = 2131034138;
        public static int ic_launcher_background = 2131034213;
        public static int hairline = 2131034210;
        public static int text_primary = 2131034897;
        public static int bg = 2131034148;
        public static int text_secondary = 2131034898;
        public static int chip_text = 2131034163;
        public static int accent_faint = 2131034139;
        public static int ripple_accent = 2131034881;
        public static int text_muted = 2131034896;
        public static int surface_alt = 2131034889;
        public static int on_accent = 2131034872;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_power = 2131165339;
        public static int ic_launcher_foreground = 2131165331;
        public static int card_bg = 2131165313;
        public static int power_idle = 2131165416;
        public static int chip_bg = 2131165314;
        public static int ic_settings = 2131165341;
        public static int pill_bg = 2131165415;
        public static int dot = 2131165320;
        public static int power_live = 2131165417;
    }

    public static final class string {
        private string() {
        }

        public static int status_live = 2131755193;
        public static int status_idle = 2131755192;
        public static int app_name = 2131755037;
        public static int settings_title = 2131755187;
        public static int stop = 2131755194;
        public static int connection = 2131755057;
        public static int tap_to_start = 2131755196;
        public static int start = 2131755190;
        public static int latency_idle = 2131755069;
        public static int cancel = 2131755052;
        public static int label_port = 2131755068;
        public static int settings = 2131755185;
        public static int manual_port_hint = 2131755088;
        public static int listening = 2131755070;
        public static int save = 2131755179;
        public static int tap_to_stop = 2131755197;
        public static int searching = 2131755182;
        public static int via_usb = 2131755198;
        public static int advanced = 2131755035;
        public static int settings_hint = 2131755186;
        public static int label_ip = 2131755066;
        public static int subtitle = 2131755195;
        public static int label_latency = 2131755067;
        public static int no_connection = 2131755173;
        public static int manual_ip_hint = 2131755087;
    }

    public static final class bool {
        private bool() {
        }

        public static int light_system_bars = 2130968578;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_WiFiSpeaker = 2131821172;
    }

    public static final class layout {
        private layout() {
        }

        public static int dialog_settings = 2131492909;
        public static int activity_main = 2131492892;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher_round = 2131623937;
        public static int ic_launcher = 2131623936;
    }

    public static final class font {
        private font() {
        }

        public static int jetbrains_mono = 2131230720;
        public static int jetbrainsmono_variable = 2131230721;
        public static int sora = 2131230722;
        public static int sora_medium = 2131230723;
        public static int sora_variable = 2131230724;
    }
}
