package com.anythink.network.sigmob;

public final class R {
    private R(){}

    public static final class string{
        private string(){}

        public static final int sig_ad = 2131558562;

        public static final int sig_back = 2131558563;

        public static final int sig_close = 2131558564;

        public static final int sig_close_ad_cancel = 2131558565;

        public static final int sig_close_ad_message = 2131558566;

        public static final int sig_close_ad_ok = 2131558567;

        public static final int sig_close_ad_title = 2131558568;

        public static final int sig_close_args = 2131558569;

        public static final int sig_skip_ad_args = 2131558570;

        public static final int sig_skip_args_1 = 2131558571;

        public static final int sig_skip_args_2 = 2131558572;
    }

    public static final class xml{
        private xml(){}

        public static final int anythink_bk_sigmob_file_path = 2131755009;
    }
}
