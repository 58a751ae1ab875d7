package net.draretec.tv;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0b0001;
    }

    public static final class drawable {
        private drawable() {}

        public static int banner = 0x7f050001;
        public static int ic_launcher = 0x7f050059;
        public static int ic_player_back = 0x7f05005a;
        public static int ic_player_episodes = 0x7f05005b;
        public static int ic_player_quality = 0x7f05005c;
    }

    public static final class color {
        private color() {}

        public static int em_accent = 0x7f030004;
        public static int em_background = 0x7f030005;
    }

    public static final class style {
        private style() {}

        public static int Theme_DrareTec = 0x7f0c002d;
    }
}
