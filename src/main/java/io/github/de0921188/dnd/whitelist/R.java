package io.github.de0921188.dnd.whitelist;

public final class R {
    private R() {}

    public static final class color {
        public static int page_accent = 0x7f010000;
        public static int page_background = 0x7f010001;
        public static int page_button = 0x7f010002;
        public static int page_control = 0x7f010003;
        public static int page_divider = 0x7f010004;
        public static int page_secondary = 0x7f010005;
        public static int page_text = 0x7f010006;
        public static int page_warning = 0x7f010007;

        private color() {}
    }

    public static final class drawable {
        public static int ic_dnd_moon = 0x7f020000;
        public static int ic_dnd_sun = 0x7f020001;
        public static int ic_module = 0x7f020002;
        public static int ic_restart = 0x7f020003;

        private drawable() {}
    }

    public static final class string {
        public static int allow_dark = 0x7f030000;
        public static int allow_edge = 0x7f030001;
        public static int allow_save = 0x7f030002;
        public static int allow_sound = 0x7f030003;
        public static int allow_vibration = 0x7f030004;
        public static int allow_wake = 0x7f030005;
        public static int app_name = 0x7f030006;
        public static int app_notification_settings = 0x7f030007;
        public static int cancel = 0x7f030008;
        public static int channel_hint = 0x7f030009;
        public static int channel_name = 0x7f03000A;
        public static int channel_note = 0x7f03000B;
        public static int channels = 0x7f03000C;
        public static int confirm = 0x7f03000D;
        public static int connected = 0x7f03000E;
        public static int counts = 0x7f03000F;
        public static int deny = 0x7f030010;
        public static int diag_hint = 0x7f030011;
        public static int diag_service = 0x7f030012;
        public static int diagnostics = 0x7f030013;
        public static int disable_dnd = 0x7f030014;
        public static int disconnected = 0x7f030015;
        public static int dnd_status = 0x7f030016;
        public static int dnd_toggle_failed = 0x7f030017;
        public static int enable = 0x7f030018;
        public static int enable_dnd = 0x7f030019;
        public static int export_file = 0x7f03001A;
        public static int exported = 0x7f03001B;
        public static int found = 0x7f03001C;
        public static int help_button = 0x7f03001D;
        public static int help_text = 0x7f03001E;
        public static int help_title = 0x7f03001F;
        public static int import_file = 0x7f030020;
        public static int io_error = 0x7f030021;
        public static int loading = 0x7f030022;
        public static int manual = 0x7f030023;
        public static int manual_hint = 0x7f030024;
        public static int metrics = 0x7f030025;
        public static int missing = 0x7f030026;
        public static int mode_hint = 0x7f030027;
        public static int module_description = 0x7f030028;
        public static int more = 0x7f030029;
        public static int no_channels = 0x7f03002A;
        public static int off = 0x7f03002B;
        public static int ok = 0x7f03002C;
        public static int on = 0x7f03002D;
        public static int permission_hint = 0x7f03002E;
        public static int permission_retry = 0x7f03002F;
        public static int playback = 0x7f030030;
        public static int preview = 0x7f030031;
        public static int query_failed = 0x7f030032;
        public static int query_unavailable = 0x7f030033;
        public static int quick_restart = 0x7f030034;
        public static int read_root = 0x7f030035;
        public static int restart_confirm = 0x7f030036;
        public static int restart_done = 0x7f030037;
        public static int restart_failed = 0x7f030038;
        public static int restart_home = 0x7f030039;
        public static int restart_running = 0x7f03003A;
        public static int restart_security = 0x7f03003B;
        public static int restart_settings = 0x7f03003C;
        public static int restart_ui = 0x7f03003D;
        public static int row_dark = 0x7f03003E;
        public static int row_deny = 0x7f03003F;
        public static int row_edge = 0x7f030040;
        public static int row_wake = 0x7f030041;
        public static int rule_count = 0x7f030042;
        public static int save_failed = 0x7f030043;
        public static int search_hint = 0x7f030044;
        public static int select_all = 0x7f030045;
        public static int selected_only = 0x7f030046;
        public static int serial_busy = 0x7f030047;
        public static int service = 0x7f030048;
        public static int status_hint = 0x7f030049;
        public static int status_ready = 0x7f03004A;
        public static int status_unready = 0x7f03004B;
        public static int subtitle = 0x7f03004C;
        public static int system_mode = 0x7f03004D;
        public static int system_row = 0x7f03004E;
        public static int test_allow = 0x7f03004F;
        public static int test_body = 0x7f030050;
        public static int test_button = 0x7f030051;
        public static int test_control = 0x7f030052;
        public static int test_info = 0x7f030053;
        public static int test_pending = 0x7f030054;
        public static int test_title = 0x7f030055;
        public static int uninstalled = 0x7f030056;
        public static int unknown = 0x7f030057;

        private string() {}
    }

    public static final class style {
        public static int Theme_DndWhitelist = 0x7f040000;
        public static int Theme_DndWhitelist_Dialog = 0x7f040001;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f050000;

        private xml() {}
    }
}
