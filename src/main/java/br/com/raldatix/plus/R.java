package br.com.raldatix.plus;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int banner1;
        public static int banner2;
        public static int banner3;
        public static int ic_launcher_background;
        public static int raldatix_icon_round;
        public static int raldatix_logo;

        private drawable() {
        }

        static {
            banner1 = 0x7f010000;
            banner2 = 0x7f010001;
            banner3 = 0x7f010002;
            ic_launcher_background = 0x7f010003;
            raldatix_icon_round = 0x7f010004;
            raldatix_logo = 0x7f010005;
        }
    }

    public static final class mipmap {
        public static int ic_launcher;
        public static int ic_launcher_foreground;
        public static int ic_launcher_round;

        private mipmap() {
        }

        static {
            ic_launcher = 0x7f020000;
            ic_launcher_foreground = 0x7f020001;
            ic_launcher_round = 0x7f020002;
        }
    }

    public static final class string {
        public static int app_name = 0x7f030000;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f040000;

        private style() {
        }
    }
}
