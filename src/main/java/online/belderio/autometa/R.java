package online.belderio.autometa;

public final class R {
    public static final class drawable {
        public static int ic_launcher = 2131165298;

        private drawable() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131755008;

        private xml() {
        }
    }

    private R() {
    }
}
