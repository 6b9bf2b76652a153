package com.lornero.booth;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 0x7f07005e;
        public static int banner = 0x7f07004f;

        private drawable() {}
    }
    public static final class id {
        public static int webView = 0x7f09016d;
        public static int root = 0x7f09011c;

        private id() {}
    }
    public static final class layout {
        public static int activity_main = 0x7f0c001c;

        private layout() {}
    }
    public static final class string {
        public static int app_name = 0x7f0e001c;

        private string() {}
    }
    public static final class xml {
        public static int network_security_config = 0x7f120000;
        public static int update_paths = 0x7f120001;

        private xml() {}
    }
}
