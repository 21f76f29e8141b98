/*
 * Static fields hold the voice settings for the whole process, with strings empty and numbers at
 * fixed defaults; settingToString joins every field as comma-separated name=value pairs.
 */
package com.netease.unisdk.ngvoice2;

/** Stand-in for the voice library's settings: one static field a setting, durations in ms. */
public class NgVoiceSettings {
    public static String url = "";
    public static String useragent = "";
    public static String uid = "";
    public static String host = "";
    public static String tousers = "";
    public static String keep_type = "";
    public static String lang = "";
    /** Folder of the voice files; empty: the app's cache folder "ngvoice". */
    public static String local_path = "";
    public static String social_mesh_url = "";
    public static String game_id = "";
    public static String app_id = "";
    public static int bit_rate = 16000;
    public static int sampling_rate = 16000;
    public static int maxDuration = 60000;
    public static int minDuration = 1000;
    public static int use_AMRWB = 0;
    public static int record_format = 0;
    public static boolean use_filePack = false;
    public static boolean supportMultiPlay = false;

    public static String settingToString() {
        return "url=" + url + ", useragent=" + useragent + ", uid=" + uid + ", host=" + host + ", tousers=" + tousers
                + ", keep_type=" + keep_type + ", lang=" + lang + ", local_path=" + local_path + ", social_mesh_url="
                + social_mesh_url + ", game_id=" + game_id + ", app_id=" + app_id + ", bit_rate=" + bit_rate
                + ", sampling_rate=" + sampling_rate + ", maxDuration=" + maxDuration + ", minDuration=" + minDuration
                + ", use_AMRWB=" + use_AMRWB + ", record_format=" + record_format + ", use_filePack=" + use_filePack
                + ", supportMultiPlay=" + supportMultiPlay;
    }
}
