package com.transsion.palmsdk;

/**
 * This class holds only static state that is shared by the whole process.
 */
public class PalmConstants {
    /**
     * The server mode in force, set from PalmAuthParam when the SDK is initialised.
     */
    public static int SERVER_MODE;
}
