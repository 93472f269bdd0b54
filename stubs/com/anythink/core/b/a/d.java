package com.anythink.core.b.a;

/**
 * Stand-in for the ad SDK's constants: e holds the action and result names adapters log.
 */
public final class d {

    public static final class e {
        public static final String c = "show";
        public static final String d = "click";
        public static final String e = "close";
        public static final String f = "success";
    }
}
