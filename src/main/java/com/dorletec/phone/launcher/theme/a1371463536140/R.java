package com.dorletec.phone.launcher.theme.a1371463536140;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int cell_height=0x7f050001;
        public static final int cell_space=0x7f050002;
        public static final int cell_width=0x7f050000;
    }
    public static final class drawable {
        public static final int app_to_home=0x7f020000;
        public static final int com_rui_icon_calculator2=0x7f020001;
        public static final int com_rui_icon_calendar=0x7f020002;
        public static final int com_rui_icon_camera=0x7f020003;
        public static final int com_rui_icon_contacts=0x7f020004;
        public static final int com_rui_icon_dail=0x7f020005;
        public static final int com_rui_icon_deskclock=0x7f020006;
        public static final int com_rui_icon_email=0x7f020007;
        public static final int com_rui_icon_gallery=0x7f020008;
        public static final int com_rui_icon_map=0x7f020009;
        public static final int com_rui_icon_mms=0x7f02000a;
        public static final int com_rui_icon_music=0x7f02000b;
        public static final int com_rui_icon_net=0x7f02000c;
        public static final int com_rui_icon_settings=0x7f02000d;
        public static final int dockbar_bg=0x7f02000e;
        public static final int folder=0x7f02000f;
        public static final int home_to_app=0x7f020010;
        public static final int ic_launcher=0x7f020011;
        public static final int indicator_normal=0x7f020012;
        public static final int indicator_pressed=0x7f020013;
        public static final int menu_more=0x7f020014;
        public static final int nav_background=0x7f020015;
        public static final int recommend=0x7f020016;
        public static final int rui_dialog_bg_blue=0x7f020017;
        public static final int rui_dialog_bg_white=0x7f020018;
        public static final int rui_dialog_btn_bg=0x7f020019;
        public static final int stat_download=0x7f02001a;
        public static final int stat_download_complete=0x7f02001b;
        public static final int stat_downloading_0=0x7f02001c;
        public static final int stat_downloading_1=0x7f02001d;
        public static final int stat_downloading_2=0x7f02001e;
        public static final int stat_downloading_3=0x7f02001f;
        public static final int stat_downloading_4=0x7f020020;
        public static final int stat_downloading_5=0x7f020021;
        public static final int stat_error=0x7f020022;
        public static final int stat_install_complete=0x7f020023;
        public static final int stat_rui=0x7f020024;
        public static final int stat_waiting=0x7f020025;
        public static final int theme_workspace=0x7f020026;
        public static final int wallpaper=0x7f020027;
        public static final int widget_cleaner_icon=0x7f020028;
        public static final int widget_recentapps_icon=0x7f020029;
        public static final int widget_recenttask_icon=0x7f02002a;
        public static final int z_theme_icon=0x7f02002b;
        public static final int z_theme_icon01=0x7f02002c;
        public static final int z_theme_icon02=0x7f02002d;
        public static final int z_theme_icon03=0x7f02002e;
        public static final int z_view_bg_101=0x7f02002f;
    }
    public static final class id {
        public static final int indicator_view=0x7f070005;
        public static final int scroll_indicator_textview=0x7f070002;
        public static final int theme_bottom_relative=0x7f070003;
        public static final int theme_conent_image=0x7f070000;
        public static final int theme_top_relative=0x7f070001;
        public static final int theme_usebutton=0x7f070004;
        public static final int theme_content_scroll = 0x7f070006;
    }
    public static final class layout {
        public static final int content_view=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class string {
        public static final int alread_in_loading=0x7f060009;
        public static final int app_name=0x7f060000;
        public static final int cancel_load=0x7f06000d;
        public static final int cancel_loaded=0x7f060007;
        public static final int click_cancel=0x7f060014;
        public static final int click_ok=0x7f060013;
        public static final int click_to_cancel_download=0x7f060011;
        public static final int click_to_install=0x7f060012;
        public static final int connect_error=0x7f060006;
        public static final int connect_server=0x7f060005;
        public static final int load_end=0x7f06000e;
        public static final int load_error=0x7f06000f;
        public static final int load_wait=0x7f060010;
        public static final int loading=0x7f06000c;
        public static final int no_sdcard=0x7f06000a;
        public static final int rui_load=0x7f060003;
        public static final int rui_load_ensure=0x7f060004;
        public static final int start_load=0x7f06000b;
        public static final int start_load_rui=0x7f060008;
        public static final int theme_name=0x7f060001;
        public static final int theme_use=0x7f060002;
    }
    public static final class xml {
        public static final int rui_theme=0x7f040000;
    }
}
