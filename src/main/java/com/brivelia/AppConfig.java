/*
 * Holds static switches read across the app: TS_TIP_ENABLED is a constant, the other fields are
 * public and may be changed at run time, and isEpgDisabled and isSimpleVersion always answer
 * false.
 */
package com.brivelia;

/**
 * Build switches of the live app.
 */
public class AppConfig {
    public static boolean isTvMode = true;
    public static String soModel;
    public static String soType;
    public static final boolean TS_TIP_ENABLED = true;
    public static boolean enableTimeShift = true;
    public static boolean showTsTipInActivity = false;
    public static boolean customChannelEnabled = true;

    public static boolean isEpgDisabled() {
        return false;
    }

    public static boolean isSimpleVersion() {
        return false;
    }
}
