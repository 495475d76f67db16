package com.lanbezo.app;

public final class R {

    private R() {}

    public static final class drawable {

        private drawable() {}

        public static int ic_launcher = 2130968582;
    }

    public static final class string {

        private string() {}

        public static int app_name = 2131230721;
    }

    public static final class style {

        private style() {}

        public static int AppTheme = 2131296256;
    }

    public static final class xml {

        private xml() {}

        public static int file_paths = 2131427328;
    }
}
