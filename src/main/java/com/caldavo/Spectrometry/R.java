package com.caldavo.Spectrometry;

public final class R {

    private R() {}

    public static final class array {

        private array() {}

        public static final int bundled_libs = 0x7f010000;
        public static final int load_local_libs = 0x7f010001;
        public static final int qt_libs = 0x7f010002;
        public static final int qt_sources = 0x7f010003;
    }

    public static final class drawable {

        private drawable() {}

        public static final int icon = 0x7f020000;
        public static final int specstartscreen = 0x7f020001;
    }

    public static final class layout {

        private layout() {}

        public static final int splash = 0x7f030000;
    }

    public static final class string {

        private string() {}

        public static final int fatal_error_msg = 0x7f040000;
        public static final int ministro_needed_msg = 0x7f040001;
        public static final int ministro_not_found_msg = 0x7f040002;
        public static final int unsupported_android_version = 0x7f040003;
    }

    public static final class xml {
        private xml() {}

        public static final int sharing_paths = 0x7f050000;
    }
}
