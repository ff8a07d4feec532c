package com.dordezo;

public final class R {
    private R() {}
    public static final class drawable {
        public static int ic_launcher_background = 2131165277;
        public static int ic_launcher_foreground = 2131165278;
        private drawable() {}
    }
    public static final class id {
        public static int webView = 2131230898;
        private id() {}
    }
    public static final class layout {
        public static int activity_main = 2131427356;
        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
        private mipmap() {}
    }
    public static final class string {
        public static int app_name = 2131558428;
        public static int license_url = 2131558429;
        private string() {}
    }
    public static final class style {
        public static int Theme_DordeZo = 2131624202;
        private style() {}
    }
}
