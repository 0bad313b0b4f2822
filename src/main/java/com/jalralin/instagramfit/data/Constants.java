/*
 * Holds app-wide static constants: size bounds, gesture mode bits, handler message codes, file
 * naming, device model lists, a colour palette, feature keys, video result codes, sub-banner and
 * display-mode indices, language names and blur levels. The int and String fields are compile-time
 * constants, so javac copies their values into every class that reads them, and changing one means
 * recompiling those users. The array fields are final only as references; their elements are plain
 * array slots.
 */
package com.jalralin.instagramfit.data;

public class Constants {

    /**
     * Lower and upper bounds for a video size value, 120 and 1080.
     */
    public static final int MIN_VIDEO_SIZE = 120;
    public static final int MAX_VIDEO_SIZE = 1080;
    /**
     * The three modes are single bits, 1, 2 and 4, so they can be OR-ed together and tested one by
     * one with a mask such as (mode & MODE_ROTATE) != 0.
     */
    public static final int MODE_MOVE = 1;
    public static final int MODE_SCALE = 1 << 1;
    public static final int MODE_ROTATE = 1 << 2;
    /**
     * 0x07 equals MODE_MOVE | MODE_SCALE | MODE_ROTATE (1 + 2 + 4), so it has every mode bit set.
     */
    public static final int MODE_ALL = 0x07;
    public static final int MOVING_THRESHOLD = 10;

    public final static String INSTASHOT_DIR_NAME = "instashot";

    /**
     * The message and request codes 1 to 4 are distinct from one another, so a single switch can
     * tell them apart.
     */
    public static final int MSG_UPDATE_PROGRESS = 1;
    public static final int MSG_SEND_LOG = 2;
    public static final int MSG_VIDEO_TRANSCODE_RESULT = 3;
    public static final int SHARE_FILE_CODE = 4;

    /**
     * Each extension includes its leading dot, so it can be appended straight onto a base name
     * such as one starting with FILE_NAME_PREFIX.
     */
    public static final String VIDEO_FILE_EXTENSION = ".mp4";
    public static final String IMAGE_FILE_EXTENSION = ".jpg";

    public static final String CLOUD_SETTING_URL = "http://www.photoapp.example/setting.html";
    public static final String CLOUD_PRIVACY_POLICY_URL = "http://www.photoapp.example/privacypolicy.html";
    public static final String CLOUD_PRIVACY_LEGAL_URL = "http://www.photoapp.example/legal.html";
    public static final String CLOUD_FAQ_URL = "http://www.photoapp.example/faq.html";
    public static final String CLOUD_THANKYOU_URL = "http://www.photoapp.example/thankyou.html";

    public static final String email_feedback = "feedback@photoapp.example";

    /**
     * 24 * 60 * 60 * 1000 is 86,400,000, which fits in an int before the multiplication result is
     * widened to long, so no overflow occurs.
     */
    public static final long INTERSTITIAL_AD_DISPLAY_TIME_INTERVAL = 24 * 60 * 60 * 1000; // 24 hours

    public static final String FILE_NAME_PREFIX = "InstaShot_";
    public static final String INSTAGRAM_HASH_TAG = "#instashot #nocrop";
    /**
     * Android application package identifiers kept as plain strings for comparison or intent
     * targeting.
     */
    public static final String INSTAGRAM_PACKAGE_NAME = "com.instagram.android";
    public static final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";
    public static final String WHATSAPP_PACKAGE_NAME = "com.whatsapp";
    public static final String TWITTER_PACKAGE_NAME = "com.twitter.android";
    public static final String GOOGLE_PLAY_PACKAGE_NAME = "com.android.vending";

    public static final String CRASH_LOG_FILE = "Crash_Log_File";
    public static final String JUMP_FROM_MAIN_PAGE = "JumpFromMainPage";
    public static final String LANGUAGE = "language";

    /**
     * MIME types in the standard type/subtype form.
     */
    public static final String MIME_TYPE_JPG = "image/jpeg";
    public static final String MIME_TYPE_WEBM = "video/webm";
    public static final String MIME_TYPE_MP4 = "video/mp4";

    /**
     * A bare font file name, not a path.
     */
    public static final String defaultFontName = "Roboto-Medium.ttf";

    /**
     * Device model strings; a lookup compares a model name against these entries as exact strings,
     * so case and spacing must match.
     */
    public static final String[] noVideoDeviceList = {
            "SAMSUNG-SGH-I747", "VS950 4G", "KYY21", "R8113", "SoftwinerEvb", "C5303", "X9017", "X907",
            "X909", "DTC GT8", "C5302", "ME172V", "A95", "Flare 2.0", "Tablet", "GT-S5303B", "GT-S5301B",
            "GT-I5800",  "GT-I8190", "GT-I8190N", "GT-I9100", "GT-I9100G", "GT-I9200", "GT-N5100",
            "GT-N7000", "GT-N7100", "M100", "ME172V", "MTK6515", "ONE TOUCH TAB 7HD", "SM-N900V",
            "C1504", "PMP5880D", "C5503", "X909", "Freepad 3G Fone", "X9015", "ZTE V887", "C1905", "GT-I9070", "C5503",
            "SAMSUNG-SM-N900A"
    };

    /**
     * Another exact-match list of device model strings, kept separate so each list serves its own
     * check.
     */
    public static final String[] mpeg4DeviceList = {
            "SPH-L900", "SCH-I605", "SHV-E250K", "SHV-E250L", "SHV-E250S", "SAMSUNG-SGH-I317",
            "GT-N7105", "GT-N7100", "SGH-I317M", "GT-S5301", "ZP980"
    };

    public static final String[] NO_ADMOB_DEVICE_LIST = {
            "LG-E405", "LG-E405f", "LG-E400", "LG-E400f", "LG-L38C", "LGL35G"
    };

    /**
     * This list is empty, so any membership check against it finds nothing.
     */
    public static final String[] logCollectionDeviceList = {
    };

    /**
     * Fifty colours in #RRGGBB form, ten rows of five, a form that
     * android.graphics.Color.parseColor accepts.
     */
    public static final String[] colorList = {
            "#ffffff", "#bbbbbb", "#4e4e4e", "#212121", "#000000",
            "#ffd7cd", "#f9ab9d", "#ec5c60", "#cb3243", "#cd181f",
            "#fff2ca", "#fde472", "#f3af59", "#fc7f3d", "#ed3f0f",
            "#fff1f1", "#ffe1e4", "#ffa4b9", "#ff679f", "#fb2c78",
            "#e7d5e7", "#d3a6d8", "#ba66af", "#a53b8e", "#65218c",
            "#99d2f9", "#81adea", "#2961a9", "#0e2e89", "#171982",
            "#a5e7f6", "#7ce3ff", "#00b0d0", "#058bc0", "#08447e",
            "#deeee9",  "#b3d0c5", "#4daf9d", "#21887c", "#0f664e",
            "#d3e5a6", "#aace87", "#a3af38", "#6d822b", "#366131",
            "#e4d9c0", "#d6c392", "#a3815a", "#72462f", "#3e3129"
    };

    /**
     * Both values are written as seconds times 1000: 3,000 and 8,000.
     */
    public static final int AUDIO_FADE_OUT_DURATION = 3 * 1000;
    public static final int MIN_DURATION_FOR_AUDIO_FADE_OUT = 8 * 1000;


    /**
     * The three top-level outcomes are 100, 101 and 102, positive values that never collide with
     * the negative detail codes below.
     */
    public static final int VIDEO_RESULT_SUCCESS = 100;
    public static final int VIDEO_RESULT_FAILED = 101;
    public static final int VIDEO_RESULT_CANCELED = 102;

    /**
     * The detail codes run from -100 down to -112, with -100 and -101 declared last; every value
     * is distinct, so each can be matched exactly.
     */
    public static final int VIDEO_RESULT_FAILED_TO_GET_VIDEO_INFO   = -102;       ///< 获取视频信息失败
    public static final int VIDEO_RESULT_ERROR_VIDEO_SIZE           = -103;
    public static final int VIDEO_RESULT_FAILED_TO_CREATE_TEXT_IMAGE= -104;       ///< 文本图片创建失败
    public static final int VIDEO_RESULT_INVALID_PARAM              = -105;       ///< 保存视频的参数值有误
    public static final int VIDEO_RESULT_FAILED_TO_LOAD_LIBS        = -106;       ///< 加载LIB库失败
    public static final int VIDEO_RESULT_FAILED_SERVICE_CRASHED     = -107;
    public static final int VIDEO_RESULT_FAILED_SERVICE_WAS_KILLED  = -108;
    public static final int VIDEO_RESULT_FAILED_UNKNOWN             = -109;
    public static final int VIDEO_RESULT_CRASH_WHEN_GET_VIDEO_INFO  = -110;
    public static final int VIDEO_RESULT_NATIVE_CRASH_WITHOUT_JAVA_CALL = -111;
    public static final int VIDEO_RESULT_FAILED_TO_CONVERT_URI      = -112;
    public static final int VIDEO_RESULT_NO_SPACE                   = -100;
    public static final int VIDEO_RESULT_NO_VIDEO_STREAM            = -101;

    /**
     * -201 lies outside the -100 to -112 range, and 1 and 2 do not overlap the 100 to 102 outcome
     * codes.
     */
    public static final int VIDEO_RESULT_NEED_TO_SAVE = -201;
    public static final int VIDEO_RESULT_OK = 1;
    public static final int VIDEO_RESULT_SAVED_ALREADY = 2;

    /**
     * Feature keys are distinct strings, so each one can serve as its own lookup key.
     */
    public static final String NEW_FEATURE_FILTER = "Feature_FILTER";
    public static final String NEW_FEATURE_MUSIC = "Feature_Music";
    public static final String NEW_FEATURE_MUSIC_MENU = "Feature_Music_Menu";
    public static final String NEW_FEATURE_PHOTO_TEXT = "Feature_Photo_Text";
    public static final String NEW_FEATURE_PHOTO_BLUR_BG = "Feature_Blur_BG";
    public static final String NEW_FEATURE_VIDEO_BLUR_BG = "Feature_Video_Blur_BG";
    public static final String NEW_FEATURE_PHOTO_POSITION = "Feature_Photo_Position";
    public static final String NEW_FEATURE_POSITION = "Feature_Position";
    public static final String NEW_FEATURE_VIDEO_TEXT = "Feature_Video_Text";

    /**
     * Ad unit and placement identifiers passed as strings.
     */
    public static final String ADMOB_AD_ID_INTERSTITIAL = "ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_UNIT_ID";
    public static final String ADMOB_AD_ID_BANNER = "ca-app-pub-XXXXXXXXXXXXXXXX/BANNER_UNIT_ID";
    public static final String ADMOB_AD_ID_MEDIUM_RECTANGLE = "ca-app-pub-XXXXXXXXXXXXXXXX/MEDIUM_RECTANGLE_UNIT_ID";
    public static final String FB_AD_ID_BANNER_1 = "FB_BANNER_PLACEMENT_ID";
    public static final int adHeight = 100;

    /**
     * Image mode and the H264 codec both use 0, so a byte is meaningful only alongside the field
     * it belongs to.
     */
    public static final byte IMAGE_MODE = 0;
    public static final byte VIDEO_MODE = 1;
    public static final byte VIDEO_CODEC_H264 = 0;
    public static final byte VIDEO_CODEC_MPEG4 = 1;

    /**
     * Sub-banner values run 0 to 8 without gaps, so they can index a nine-slot array;
     * SUB_BANNER_NONE, -1, lies outside that range.
     */
    public static final int SUB_BANNER_CUT = 0;
    public static final int SUB_BANNER_POSITION = 1;
    public static final int SUB_BANNER_BACKGROUND = 2;
    public static final int SUB_BANNER_MUSIC = 3;
    public static final int SUB_BANNER_FILTER = 4;
    public static final int SUB_BANNER_BLUR_BG = 5;
    public static final int SUB_BANNER_TEXT = 6;
    public static final int SUB_BANNER_TIME_AXIS = 7;
    public static final int SUB_BANNER_EMOJI = 8;

    public static final int SUB_BANNER_NONE = -1;


    /**
     * Text display modes and item display modes both use 0 to 2, so they are separate value spaces
     * and not interchangeable.
     */
    public static final int TEXT_DISPLAY_MODE_TYPING = 0;
    public static final int TEXT_DISPLAY_MODE_HINT = 1;
    public static final int TEXT_DISPLAY_MODE_TEXT_ONLY = 2;

    public static final int ITEM_DISPLAY_MODE_SHOW_ALL = 0;
    public static final int ITEM_DISPLAY_MODE_SHOW_SELECTED = 1;
    public static final int ITEM_DISPLAY_MODE_SHOW_NONE = 2;

    public static final String[] languageList = {
            "English",
            "العربية", // Arabic
            "Български", // Bulgaria
            "Čeština", // Cestina
            "Dansk",
            "Deutsch",
            "\u0388\u03bb\u03bb\u03b7\u03bd\u03b9\u03ba\u03ac",
            "España",
            "فارسی",
            "Français",
            "हिंदी", //Hindi

            "Hrvatska",
            "Magyar",
            "Indonesia",
            "Italiano",
            "שפת עברית",
            "日本語",
            "한국어", //Korean
            "\u043c\u0430\u043a\u0435\u0434\u043e\u043d\u0441\u043a\u0438",
            "Melayu",

            "Nederlands",
            "Polski",
            "Português",
            "Român", // Romanian
            "Русский язык",
            "slovenský jazyk",
            "shqiptar",
            "Српска", //Serbian
            "Svenska",

            "ภาษาไทย", // Thai
            "Türkçe",
            "Український", //Ukrainian
            "اردو زبان", //Urdu
            "Việt",
            "简体中文",
            "繁體中文",
            "Azərbaycan"
    };

    /**
     * BLUR_BG_OFF (-1) is kept apart from BLUR_BG_NO_BLUR (0), and the levels 1 to 4 rise by name
     * from more light to heavy.
     */
    public static final int BLUR_BG_OFF = -1;
    public static final int BLUR_BG_NO_BLUR = 0;
    public static final int BLUR_BG_MORE_LIGHT = 1;
    public static final int BLUR_BG_LIGHT = 2;
    public static final int BLUR_BG_MEDIUM = 3;
    public static final int BLUR_BG_HEAVY = 4;

}
