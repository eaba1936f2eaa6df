package com.syretra.pos;

public final class R {
    private R() {
    }

    public static final class xml {
        public static int file_paths = 0x7f0b0000;

        private xml() {
        }
    }
}
