package com.brivoto.ehgzly;

public final class R {
    public static final class layout     { public static final int activity_main = 0x7f040000; }
    public static final class id         {
        public static final int web = 0x7f03000e; public static final int splash = 0x7f03000c;
        public static final int progress = 0x7f03000a; public static final int loginLayer = 0x7f030004;
        public static final int loginBtn = 0x7f030002; public static final int loginErr = 0x7f030003;
        public static final int codeInput = 0x7f030001; public static final int topCard = 0x7f03000d;
        public static final int navBar = 0x7f030007; public static final int cardLabel = 0x7f030000;
        public static final int ownerBtn = 0x7f030009; public static final int skipLogin = 0x7f03000b;
        public static final int nativeForm = 0x7f030005; public static final int nativeLayer = 0x7f030006;
        public static final int openBot = 0x7f030008;
    }
    public static final class drawable   {
        public static final int splash_logo = 0x7f020002;
        public static final int ic_launcher_foreground = 0x7f020000;
        public static final int owner_pill = 0x7f020001;
    }
    public static final class mipmap     {
        public static final int ic_launcher = 0x7f050000; public static final int ic_launcher_round = 0x7f050001;
    }
    public static final class color      {
        public static final int brand = 0x7f010001; public static final int brand_dark = 0x7f010002;
        public static final int accent = 0x7f010000;
    }
    public static final class string     { public static final int app_name = 0x7f060000; }
    public static final class style      { public static final int AppTheme = 0x7f070000; }
}
