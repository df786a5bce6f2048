package com.elravo.xmercs.gp.resources;

public final class R {
    public static final class drawable {
        public static final int ic_background=0x7f020087;
        public static final int ic_foreground=0x7f020088;
        public static final int app_icon=0x7f020054;
        public static final int notify_icon_small=0x7f02009c;
    }
    public static final class raw {
        public static final int boing=0x7f050000;
    }
}
