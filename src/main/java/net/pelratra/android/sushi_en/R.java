package net.pelratra.android.sushi_en;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int app_banner=0x7f020000;
        public static final int app_icon=0x7f020001;
        public static final int unity_static_splash=0x7f020002;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
    }
    public static final class style {
        public static final int UnityThemeSelector=0x7f050001;
        public static final int my_activity_theme=0x7f050000;
    }
    public static final class xml {
        public static final int file_paths=0x7f030000;
    }
}
