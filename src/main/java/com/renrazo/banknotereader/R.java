package com.renrazo.banknotereader;

public final class R {
    private R() {}

    public static final class color {
        public static final int black = 0x7f050021;
        public static final int purple_200 = 0x7f050259;
        public static final int purple_500 = 0x7f05025a;
        public static final int purple_700 = 0x7f05025b;
        public static final int teal_200 = 0x7f050268;
        public static final int teal_700 = 0x7f050269;
        public static final int white = 0x7f05026c;
        private color() {}
    }

    public static final class drawable {
        public static final int ic_launcher_background = 0x7f070098;
        public static final int ic_launcher_foreground = 0x7f070099;
        private drawable() {}
    }

    public static final class id {
        public static final int aboutText1 = 0x7f08000e;
        public static final int aboutText2 = 0x7f08000f;
        public static final int aboutText3 = 0x7f080010;
        public static final int aboutText4 = 0x7f080011;
        public static final int aboutText5 = 0x7f080012;
        public static final int guideText1 = 0x7f0800d5;
        public static final int guideText2 = 0x7f0800d6;
        public static final int guideText3 = 0x7f0800d7;
        public static final int guideText4 = 0x7f0800d8;
        public static final int guideText5 = 0x7f0800d9;
        public static final int menuabout = 0x7f080114;
        public static final int surface_view = 0x7f0801a7;
        public static final int textView = 0x7f0801bd;
        public static final int userguide = 0x7f0801dc;
        private id() {}
    }

    public static final class layout {
        public static final int activity_about = 0x7f0b001c;
        public static final int activity_main = 0x7f0b001d;
        public static final int activity_user_guide = 0x7f0b001e;
        private layout() {}
    }

    public static final class menu {
        public static final int main = 0x7f0d0000;
        private menu() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f0e0000;
        public static final int ic_launcher_round = 0x7f0e0001;
        private mipmap() {}
    }

    public static final class string {
        public static final int about1 = 0x7f10001b;
        public static final int about2 = 0x7f10001c;
        public static final int about3 = 0x7f10001d;
        public static final int about4 = 0x7f10001e;
        public static final int about5 = 0x7f10001f;
        public static final int app_name = 0x7f100021;
        public static final int camera_error = 0x7f100029;
        public static final int decline_permission = 0x7f100040;
        public static final int fifteen_kyat = 0x7f100046;
        public static final int fifty_kyat = 0x7f100047;
        public static final int five_hundred_kyat = 0x7f100048;
        public static final int five_kyat = 0x7f100049;
        public static final int five_thousand_kyat = 0x7f10004a;
        public static final int forty_five_kyat = 0x7f10004b;
        public static final int guide1 = 0x7f10004c;
        public static final int guide2 = 0x7f10004d;
        public static final int guide3 = 0x7f10004e;
        public static final int guide4 = 0x7f10004f;
        public static final int guide5 = 0x7f100050;
        public static final int low_storage_error = 0x7f100054;
        public static final int menu_about = 0x7f100074;
        public static final int menu_user_guide = 0x7f100075;
        public static final int ninty_kyat = 0x7f1000ae;
        public static final int not_available_error = 0x7f1000af;
        public static final int not_found = 0x7f1000b0;
        public static final int ok = 0x7f1000b1;
        public static final int one_hundred_kyat = 0x7f1000b2;
        public static final int one_kyat = 0x7f1000b3;
        public static final int one_thousand_kyat = 0x7f1000b4;
        public static final int ten_kyat = 0x7f1000bc;
        public static final int ten_thousand_kyat = 0x7f1000bd;
        public static final int tts_error = 0x7f1000be;
        public static final int twenty_kyat = 0x7f1000bf;
        public static final int two_hundred_kyat = 0x7f1000c0;
        private string() {}
    }

    public static final class style {
        public static final int Theme_BankNoteReader = 0x7f1101fb;
        private style() {}
    }

    public static final class xml {
        public static final int backup_rules = 0x7f130000;
        public static final int data_extraction_rules = 0x7f130001;
        private xml() {}
    }
}
