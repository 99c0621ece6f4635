package com.solnovia.app;

public final class R {
    private R() {}

    public static final class color {
        public static int solnovia_bg = 0x7f060065;
        public static int solnovia_blue = 0x7f060066;
        public static int solnovia_cyan = 0x7f060067;
        public static int solnovia_pink = 0x7f060068;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f0800b6;
        public static int launch_background = 0x7f0800b7;
        public static int logo_arranque = 0x7f0800b8;
        public static int tv_banner = 0x7f0800c9;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;

        private string() {}
    }

    public static final class style {
        public static int LaunchTheme = 0x7f1100c2;
        public static int NormalTheme = 0x7f1100c3;

        private style() {}
    }

    public static final class xml {
        public static int atualizacoes_paths = 0x7f130000;
        public static int network_security_config = 0x7f130002;

        private xml() {}
    }
};
