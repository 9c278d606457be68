/*
 * Holds the ad network identifiers, set in a static initializer and read by MainActivity to start
 * the ad SDKs.
 */
package com.eldavex.chamt;

public class Consts {
    public static String adMob_appId;
    public static String adMob_INT1;
    public static String adStartApp_ID;

    static {
        Consts.adMob_appId = "YOUR_ADMOB_APP_ID";
        Consts.adMob_INT1 = "YOUR_ADMOB_INTERSTITIAL_ID";
        Consts.adStartApp_ID = "YOUR_STARTAPP_ID";
    }
}
