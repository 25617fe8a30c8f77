package store.transferit.core.data;

public final class R {
    private R() {}

    public static final class raw {
        public static int beep = 0x7f0d0000;
        public static int cashier = 0x7f0d0001;
        public static int laser = 0x7f0d0002;
        public static int nokia = 0x7f0d0003;
        public static int retro = 0x7f0d0004;

        private raw() {}
    }
}
