package com.norlevik.kindness;

public final class R {
    public static final class drawable {
        public static final int gdt_ic_back = 0x7f020013;
        public static final int gdt_ic_browse = 0x7f020014;
        public static final int gdt_ic_download = 0x7f020015;
        public static final int gdt_ic_enter_fullscreen = 0x7f020016;
        public static final int gdt_ic_exit_fullscreen = 0x7f020017;
        public static final int gdt_ic_pause = 0x7f020018;
        public static final int gdt_ic_play = 0x7f020019;
        public static final int gdt_ic_progress_thumb_normal = 0x7f02001a;
        public static final int gdt_ic_replay = 0x7f02001b;
        public static final int gdt_ic_seekbar_background = 0x7f02001c;
        public static final int gdt_ic_seekbar_progress = 0x7f02001d;
        public static final int gdt_ic_volume_off = 0x7f02001e;
        public static final int gdt_ic_volume_on = 0x7f02001f;
    }

    public static final class id {
        public static final int rl_container = 0x7f090000;
        public static final int showIAD = 0x7f090001;
    }

    public static final class layout {
        public static final int activity_interstitial_ad = 0x7f030001;
    }

    public static final class style {
        public static final int Theme_Dialog_Custom = 0x7f070003;
    }
}
