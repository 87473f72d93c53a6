package org.zenrilix.auth;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int bg_font_normal = 0x7f020002;
        public static int blue = 0x7f020003;
        public static int randcode_fail_confirm = 0x7f020006;
        public static int randcode_fail_message = 0x7f020007;
        public static int randcode_fail_title = 0x7f020008;
        public static int randcode_progress = 0x7f020009;
        public static int red = 0x7f020015;
        public static int toast_bg = 0x7f020016;
        public static int white = 0x7f020017;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int check_sdk_fail = 0x7f040000;
        public static int fresh_sdk_button = 0x7f040001;
        public static int randcode_sdk_back = 0x7f04000f;
        public static int shape_sdk_check_fail = 0x7f040013;
        public static int shape_sdk_check_fl = 0x7f040014;
        public static int shape_sdk_check_runtime = 0x7f040015;
        public static int shape_sdk_circle_select = 0x7f040016;
        public static int toast_bg = 0x7f040017;
        public static int toast_cancel3x = 0x7f040018;
    }

    public static final class id {
        private id() {
        }

        public static int back = 0x7f050027;
        public static int check_code_fail = 0x7f050029;
        public static int check_code_fl = 0x7f05002a;
        public static int check_code_progress = 0x7f05002b;
        public static int content_layout = 0x7f05002d;
        public static int fresh_randcode = 0x7f050030;
        public static int iv_graphCode = 0x7f050035;
        public static int rand_flayout = 0x7f05003c;
        public static int randcode_imgError = 0x7f05003d;
        public static int toast_cancel_layout = 0x7f05007d;
        public static int toast_message = 0x7f05007e;
        public static int tvNum = 0x7f05007f;
    }

    public static final class layout {
        private layout() {
        }

        public static int dialog_sdk_graph_check_sdp = 0x7f070001;
        public static int randcode_sdk_cricle_view = 0x7f070008;
        public static int toast_layout = 0x7f070015;
    }

    public static final class string {
        private string() {
        }

        public static int info = 0x7f080000;
        public static int ok = 0x7f080001;
        public static int rand_code_cancel_message = 0x7f080002;
        public static int rand_code_check_fail = 0x7f080003;
        public static int rand_code_null_message = 0x7f080004;
        public static int rand_code_refresh_fali_message = 0x7f080005;
        public static int rand_code_sub_title = 0x7f080006;
        public static int rand_code_title = 0x7f080007;
        public static int terminal_cancle_unbind_message = 0x7f080009;
        public static int terminal_unbind_unspport = 0x7f08000a;
    }

    public static final class style {
        private style() {
        }

        public static int CornerDialog = 0x7f090000;
    }

    public static final class xml {
        private xml() {
        }

        public static int garsadex_file_provider_paths = 0x7f0b0001;
    }
}
