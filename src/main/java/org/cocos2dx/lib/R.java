package org.cocos2dx.lib;

public final class R {

    public static final class string {
        public static final int done;
        public static final int go;
        public static final int next;
        public static final int search;
        public static final int send;

        static {
            done = 2131492952;
            go = 2131492957;
            next = 2131492963;
            search = 2131492972;
            send = 2131492974;
        }

        private string() {
        }
    }

    private R() {
    }
}
