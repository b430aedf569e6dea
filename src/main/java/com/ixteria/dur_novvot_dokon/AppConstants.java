/*
 * Holds shared mutable string constants; the splash update check compares the server's version
 * reply against app_version here.
 */
package com.ixteria.dur_novvot_dokon;

public class AppConstants {
    public static String app_version = "1.1";

    public static String phpSuffix = ".php";

    public static String in_svl = "in_savl";
    public static String gt_jvb = "gt_jvb";
    public static String get_z_raqam = "get_z_raqam";

    public static String in_buy = "in_buy";
    public static String in_tlv = "in_tlv";
}
