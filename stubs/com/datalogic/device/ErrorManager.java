// Stand-in for the Datalogic scanner SDK: whether failing scanner calls throw or fail silently.
package com.datalogic.device;

public class ErrorManager {

    private static boolean exceptionsEnabled;

    public static void enableExceptions(boolean enable) {
        exceptionsEnabled = enable;
    }

    public static boolean areExceptionsEnabled() {
        return exceptionsEnabled;
    }
}
