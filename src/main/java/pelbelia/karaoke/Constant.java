/*
 * Holds app-wide constants: the StartApp ids, URL prefixes and web links, string keys, the
 * recording file suffix and the integer codes that runtime permission requests are sent under.
 */
package pelbelia.karaoke;

public class Constant {
    public static String APP_ID = "YOUR_STARTAPP_APP_ID";
    public static String DEV_ID = "YOUR_STARTAPP_DEV_ID";
    public static String HTTP = "http://";
    public static String HTTP_LINK = "http";
    public static String BLANK = "about:blank";
    public static final int RECORD_AUDIO = 1005;
    public static String LAST_URL = "lastUrl";
    public static String MY_KARAOKE = "myKaraOke";
    public static String MY_KARAOKE_EXTENDS = ".mp3";
    public static final int READ_PHONE_STATE = 1001;
    public static final int INTERNET = 1004;
    public static final int ACCESS_NETWORK_STATE = 1006;
    public static final int WRITE_EXTERNAL_STORAGE = 1002;
    /**
     * Request codes come back unchanged in onRequestPermissionsResult; MainActivity sends its
     * single combined request under READ_EXTERNAL_STORAGE.
     */
    public static final int READ_EXTERNAL_STORAGE = 1003;
    public static String QUIT = "Quit";
    public static final String privacy_policy = "https://karaoke-app.example/privacy-policy/";
    public static final String URL = "https://play.google.com/store/apps/details?id=pelbelia.karaoke";
    /**
     * Two line breaks, so InfoFragment leaves a blank line between its fields.
     */
    public static String NEW_LINE = "\n\n";
}
