package org.taltaza.styncynotes;

/*
 * Resource class for all resource ids
 */

public final class R {
    private R(){}

    public static final class color {
        private color(){}

        public static int black = 0x7f020002 ;
        public static int purple_200 = 0x7f020007 ;
        public static int purple_500 = 0x7f020008 ;
        public static int purple_700 = 0x7f020009 ;
        public static int teal_200 = 0x7f02000a ;
        public static int teal_700 = 0x7f02000b ;
        public static int white = 0x7f02000e ;
    }

    public static final class drawable {
        private drawable(){}

        public static int sticky_add = 0x7f040013 ;
        public static int sticky_color = 0x7f040014 ;
        public static int sticky_delete = 0x7f040015 ;
        public static int sticky_edit = 0x7f040016 ;
        public static int sticky_text = 0x7f040017 ;
        public static int warning = 0x7f040018 ;
    }

    public static final class mipmap {
        private mipmap(){}

        public static int ic_launcher = 0x7f080000 ;
        public static int ic_launcher_background = 0x7f080001 ;
        public static int ic_launcher_foreground = 0x7f080002 ;
        public static int ic_launcher_monochrome = 0x7f080003 ;
        public static int ic_launcher_round = 0x7f080004 ;
    }

    public static final class string {
        private string(){}

        public static int app_name = 0x7f090001 ;
        public static int back_button = 0x7f090003 ;
        public static int note_color_screen_title = 0x7f090050 ;
        public static int note_format_screen_title = 0x7f090051 ;
        public static int note_screen_title = 0x7f090052 ;
        public static int notes_screen_title = 0x7f090053 ;
        public static int settings_screen_title = 0x7f090057 ;
    }

    public static final class style {
        private style(){}

        public static int Theme_StyncyNotes = 0x7f0a000a ;
    }

    public static final class xml {
        private xml(){}

        public static int backup_rules = 0x7f0c0000 ;
        public static int data_extraction_rules = 0x7f0c0001 ;
    }
}
