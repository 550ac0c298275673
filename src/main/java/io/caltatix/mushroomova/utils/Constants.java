/*
 * Shared constants: the cache subfolder name that DiskCacheManager adds under the app's files
 * folder, date and time pattern strings, the watermark hash tag, and the package names ShareHelper
 * checks for installed apps and store links.
 */
package io.caltatix.mushroomova.utils;

public class Constants {

    public static final int NULL = -1;

    public static final String CACHE_DIR = "MushroomovaCache";

    public static final String BUGSENSE_ACRA_URL = "http://www.bugsense.com/api/acra?api_key=YOUR_API_KEY";

    public static final String TIME_12_FORMAT = "h:mm aa";
    public static final String TIME_24_FORMAT = "HH:mm";
    public static final String TIME_FULL_FORMAT = "HH:mm:ss";

    public static final String DATE_FORMAT = "dd/MM/yyyy";

    /**
     * In date pattern syntax the quoted 'T' and 'Z' are printed as literal characters, so no real
     * zone offset is written.
     */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    public static final String HASH_TAG = "#mushroomova";

    public static final String TWITTER_PACKAGE = "com.twitter.android";
    public static final String FB_PACKAGE = "com.facebook.katana";
    public static final String INSTAGRAM_PACKAGE = "com.instagram.android";
    public static final String VK_PACKAGE = "com.vkontakte.android";
}
