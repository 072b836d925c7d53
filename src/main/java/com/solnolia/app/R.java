package com.solnolia.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_fg = 2130837504;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2130903040;
    }

    public static final class color {
        private color() {}

        public static int ic_bg = 2130771968;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2130968576;
    }
}
