/*
 * Holds the app's shared constants: action and extra names, preference keys and their defaults,
 * size and mode tables, the default regex, mask and template lists, file extensions and MIME
 * types, request codes and file-control codes. Nested classes group related values so callers can
 * write names such as Const.Key.FontSize or Const.Control.DELETE. Every member is static final, so
 * nothing here holds state.
 */
package jp.fendatix.tompass;

class Const {
    static final String ACTION_CACHE_FIRE = "jp.fendatix.tompass.action.CACHE_FIRE";
    static final String ACTION_CLIP_FIRE = "jp.fendatix.tompass.action.CLIP_FIRE";
    static final String ACTION_MASHROOM = "com.adamrocker.android.simeji.ACTION_INTERCEPT";

    static final String PARAM_MASHTEXT = "MashText";
    static final String PARAM_MASHCALL = "MashCall";
    static final String PARAM_CLIPTEXT = "CLIPTEXT";
    static final String PARAM_SAVED    = "Saved";
    static final String PARAM_URINAME  = "UriName";

    static final String PREFERENCE_MAIN = "Settings";

    static final String CACHE_PREFIX = "ttc_";

    /**
     * Font pitch choices stored as ints; normal is 0 and monospace is 1.
     */
    static final class FontType {
        static final int normal = 0;
        static final int monospace = 1;
    }
    /**
     * Small, medium and large values, each class indexed by the same S/M/L letters.
     */
    static final class FontSize {
        static final int S = 14;
        static final int M = 18;
        static final int L = 24;
    }
    static final class ButtonWidth {
        static final int S = 20;
        static final int M = 30;
        static final int L = 40;
    }
    static final class ButtonHeight {
        static final int S = 34;
        static final int M = 40;
        static final int L = 48;
    }
    /**
     * Charset names that can be passed as the charcode argument of CtaFile and CtbFile, which
     * encode and decode text with them.
     */
    static final class CharCode {
        static final String sjis = "Shift_JIS";
        static final String utf8 = "UTF-8";
    }
    static final class ColorMode {
        static final int Light = 0;
        static final int Dark = 1;
    }
    /**
     * Line-end choice codes; Def pairs with DefCrCode ("\n") and Win with WinCrCode ("\r\n").
     */
    static final class CrCode {
        static final int Def = 0;
        static final int Win = 1;
    }

    /**
     * Key names for stored settings; each string is the same as its field name.
     */
    static final class Key {
        static final String FontPitch = "FontPitch";
        static final String FontSize = "FontSize";
        static final String ButtonSize = "ButtonSize";
        static final String CharCode = "CharCode";
        static final String CrCode = "CrCode";
        static final String ColorMode = "ColorMode";
        static final String Separater = "Separater";
        static final String SepLen = "SepLen";
        static final String Browser = "Browser";
        static final String CurPath = "CurPath";
        static final String RootPath = "RootPath";
        static final String ClipTimeout = "ClipTimeout";
        static final String CtbLevel = "CtbLevel";
        static final String PwTimeout = "PwTimeout";
        static final String Masking = "Masking";
        static final String NameSync = "NameSync";
        static final String PrePassOn = "PrePassOn";
        static final String PrePassword = "PrePassword";
        static final String ScreenOff = "ScreenOff";
    }

    /**
     * Works out to 180,000 ms, which is three minutes.
     */
    static final long DefTimeout = 3 * 60 * 1000L;
    static final String DefSep = ":";
    static final int DefSepLen = 12;
    static final String DefCrCode = "\n";
    /**
     * Passed as the crcode argument, this makes the writers turn each "\n" into "\r\n".
     */
    static final String WinCrCode = "\r\n";

    // 既定の正規表現一覧
    static final String[] DefRegex = {
        "http://",
        "https://",
        "ftp://",
        "C:\\\\",
        "\\d:\\d{2}\\z",
        "\\d:\\d{2}[^\\d]",
    };
    // マスキング対象の識別子一覧
    static final String[] DefMask = {
        "PW", "PASS", "PASSWORD", "パスワード", "ﾊﾟｽﾜｰﾄﾞ","暗証番号","PIN",
    };
    // テンプレート一覧
    static final String[] DefTemplate1 = {"ID/PASSWORD","ID:","PASSWORD:",};
    /**
     * As with DefTemplate1, the first entry has no trailing colon and every later entry ends with
     * one.
     */
    static final String[] DefTemplate2 = {"銀行口座","支店:","口座番号:","暗証番号:","ログインID:","ログインPW:",};
    static final String[] DefTemplate3 = {"クレジットカード","記名:","カード番号:","有効期限(月/年):","暗証番号:","セキュリティコード:",};


    static final int EDIT_SEPARATE = 0;
    static final int EDIT_ALL = 1;

    static final int PRIVACY_UNKNOWN = 0;
    static final int PRIVACY_PERSONAL = 1;
    static final int PRIVACY_NONPERSONAL = 2;

    static final int LANG_JP = 0;
    static final int LANG_EN = 1;
    static final int LANG_ES = 2;
    static final int LANG_FR = 3;
    /**
     * The value 4 is not assigned to any language.
     */
    static final int LANG_OTHER = 5;

    static final String PREPASS_FILE = "prepass";
    static final class Status {
        static final int Ok = 0;
        static final int Ng = 1;
    }
    static final class Ext {
        static final String TXT = ".txt";
        static final String CTA = ".cta";
        static final String CTB = ".ctb";
        static final String CHI = ".chi";
    }
    static final class Mime {
        static final String TXT = "text/plain";
        static final String BIN = "application/octet-stream";
    }

    // ========= Request Codes ==============================================================================
    static final class Request {
        static final int EDITOR = 1;
        static final int SETTING = 2;
        static final int DIRECTORY_SELECT = 3;
        static final int PASSWORD_LOAD = 4;
        static final int PASSWORD_SAVE = 5;
        static final int PASSWORD_CRYPT = 6;
        static final int PASSWORD_CLOSE = 7;
    }
    // ========= Filer Control ==============================================================================
    static final class Control {
        static final int NONE = 0;
        static final int SEND = 1;
        static final int COPY = 2;
        static final int RENAME = 3;
        static final int MOVE = 4;
        static final int DELETE = 5;
    }
}
