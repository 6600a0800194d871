package es.norvilio.barbia;

public final class R {
    private R() {
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f030000;
    }

    public static final class color {
        private color() {
        }

        public static int barbia_icon_background = 0x7f010000;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 0x7f040000;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int norvilio_original = 0x7f020000;
        public static int barbia_foreground = 0x7f020001;
        public static int barbia_icon = 0x7f020002;
    }
}
