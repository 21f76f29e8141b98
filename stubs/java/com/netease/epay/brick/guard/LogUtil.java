package com.netease.epay.brick.guard;

/**
 * Stand-in for the log switch of the payment company's shared library (outside code): it only
 * keeps whether logging was turned on.
 */
public class LogUtil {
    private static boolean debug;
    private static boolean open;

    public static void DEBUG_LOG() {
        debug = true;
    }

    public static void openLog() {
        open = true;
    }
}
