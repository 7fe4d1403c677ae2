package com.qualafen.fairbidplugin;

public final class R {

    private R() {}

    public static final class color {

        public static int black = 0x7f050021;

        public static int purple_200 = 0x7f050137;
        public static int purple_500 = 0x7f050138;
        public static int purple_700 = 0x7f050139;
        public static int teal_200  = 0x7f050148;
        public static int teal_700  = 0x7f050149;
        public static int white     = 0x7f05014e;

        private color() {}
    }

    public static final class drawable {

        public static int ic_launcher_background = 0x7f0700da;

        public static int ic_launcher_foreground = 0x7f0700db;

        private drawable() {}
    }

    public static final class mipmap {

        public static int ic_launcher = 0x7f0c0002;

        public static int ic_launcher_round = 0x7f0c0003;

        private mipmap() {}
    }

    public static final class string {

        public static int app_name = 0x7f0f0023;

        private string() {}
    }

    public static final class style {

        public static int Theme_FairbidPlugin = 0x7f1001b8;

        private style() {}
    }

    public static final class xml {

        public static int backup_rules = 0x7f120001;

        public static int data_extraction_rules = 0x7f120002;

        private xml() {}
    }
}
