package com.jalberio.app;

/**
 * Identificadores de recursos de la app.
 */
public final class R {
    private R() { }

    public static final class color {
        private color() { }
        public static int bg = 0x7F010000;
        public static int brand = 0x7F010001;
        public static int brand_dark = 0x7F010002;
        public static int brand_soft = 0x7F010003;
        public static int danger = 0x7F010004;
        public static int line = 0x7F010005;
        public static int muted = 0x7F010006;
        public static int ok = 0x7F010007;
        public static int surface = 0x7F010008;
        public static int surface2 = 0x7F010009;
        public static int text = 0x7F01000A;
    }

    public static final class drawable {
        private drawable() { }
        public static int bg_btn = 0x7F020000;
        public static int bg_btn_danger = 0x7F020001;
        public static int bg_btn_sec = 0x7F020002;
        public static int bg_card = 0x7F020003;
        public static int bg_input = 0x7F020004;
        public static int bg_tip = 0x7F020005;
        public static int ic_launcher_fg = 0x7F020006;
        public static int ic_notif = 0x7F020007;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 0x7F050000;
    }

    public static final class string {
        private string() { }
        public static int app_name = 0x7F060000;
        public static int channel = 0x7F060001;
        public static int code_hint = 0x7F060002;
        public static int consent = 0x7F060003;
        public static int end = 0x7F060004;
        public static int ended_title = 0x7F060005;
        public static int join = 0x7F060006;
        public static int join_sub = 0x7F060007;
        public static int join_title = 0x7F060008;
        public static int mic_off = 0x7F060009;
        public static int mic_on = 0x7F06000A;
        public static int msg_hint = 0x7F06000B;
        public static int name_hint = 0x7F06000C;
        public static int new_session = 0x7F06000D;
        public static int overlay = 0x7F06000E;
        public static int privacy = 0x7F06000F;
        public static int rate = 0x7F060010;
        public static int send = 0x7F060011;
        public static int share = 0x7F060012;
        public static int stop_share = 0x7F060013;
    }

    public static final class style {
        private style() { }
        public static int SpButton = 0x7F070000;
        public static int SpButton_Danger = 0x7F070001;
        public static int SpButton_Sec = 0x7F070002;
        public static int Theme_Jalberio = 0x7F070003;
    }

    public static final class id {
        private id() { }
        public static int btnEnd = 0x7F030000;
        public static int btnJoin = 0x7F030001;
        public static int btnMic = 0x7F030002;
        public static int btnNew = 0x7F030003;
        public static int btnOverlay = 0x7F030004;
        public static int btnRate = 0x7F030005;
        public static int btnSend = 0x7F030006;
        public static int btnShare = 0x7F030007;
        public static int chatLog = 0x7F030008;
        public static int code = 0x7F030009;
        public static int consent = 0x7F03000A;
        public static int endedText = 0x7F03000B;
        public static int joinError = 0x7F03000C;
        public static int lastBody = 0x7F03000D;
        public static int lastBox = 0x7F03000E;
        public static int lastWho = 0x7F03000F;
        public static int msg = 0x7F030010;
        public static int name = 0x7F030011;
        public static int panelEnded = 0x7F030012;
        public static int panelJoin = 0x7F030013;
        public static int panelSession = 0x7F030014;
        public static int rating = 0x7F030015;
        public static int root = 0x7F030016;
        public static int scroll = 0x7F030017;
        public static int shareTip = 0x7F030018;
        public static int status = 0x7F030019;
        public static int subtitle = 0x7F03001A;
        public static int timer = 0x7F03001B;
        public static int title = 0x7F03001C;
    }

    public static final class layout {
        private layout() { }
        public static int activity_main = 0x7F040000;
    }
}
