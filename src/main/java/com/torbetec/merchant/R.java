package com.torbetec.merchant;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_b2b_merchant = 0x7f010000;

        private drawable() {}
    }
}
