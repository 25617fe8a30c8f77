package store.transferit.transferitapp;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f050057;
        public static int purple_500 = 0x7f050058;
        public static int purple_700 = 0x7f050059;
        public static int teal_200 = 0x7f050066;
        public static int teal_700 = 0x7f050067;
        public static int white = 0x7f05006c;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070074;
        public static int ic_launcher_background_white = 0x7f070075;
        public static int ic_launcher_foreground = 0x7f070076;
        public static int splash_icon = 0x7f070085;

        private drawable() {}
    }

    public static final class id {
        public static int btn_close_power = 0x7f08004b;
        public static int btn_open_power = 0x7f08004c;
        public static int btn_start_scan = 0x7f08004d;
        public static int btn_stop_scan = 0x7f08004e;
        public static int btn_view_pic = 0x7f08004f;
        public static int ckb_get_pic = 0x7f080055;
        public static int ckb_repeat = 0x7f080056;
        public static int spinner = 0x7f0800ba;
        public static int tv_barcode = 0x7f0800e7;

        private id() {}
    }

    public static final class layout {
        public static int activity_test = 0x7f0b001c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001e;

        private string() {}
    }

    public static final class style {
        public static int Theme_App_Starting = 0x7f0f00ff;
        public static int Theme_TransferIt = 0x7f0f0119;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f110000;
        public static int data_extraction_rules = 0x7f110001;
        public static int file_paths = 0x7f110002;

        private xml() {}
    }
}
