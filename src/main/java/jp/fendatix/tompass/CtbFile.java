/*
 * Reads and writes the "CB01" encrypted text format. The 44-byte header holds the magic, the
 * little-endian data length, the IV, the salt and the PBKDF2 iteration count ("level"), and
 * AES-CBC ciphertext of SHA-256(data) followed by the data comes after it. The key is derived with
 * PBKDF2-HMAC-SHA256 from the password and the per-file salt. CalibrateLevel times key derivation,
 * and SetDeviceCalibration stores the result in shared static state. Write clamps its level to 70
 * times that value, and Read rejects files whose count is above 100 times it. The outcome is
 * reported through the inherited Status.
 */
package jp.fendatix.tompass;

import android.content.Context;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CtbFile extends TomboFile {

    private static final String FILE_MAGIC    = "CB01";
    private static final int HEADER_SIZE      = 44;
    private static final int KEY_SIZE         = 32;
    private static final int SALT_SIZE        = 16;
    private static final int IV_SIZE          = 16;
    private static final int DATA_SUM_SIZE    = 32;
    private static final String READ_CIPHER   = "AES_256/CBC/NoPadding";
    private static final String WRITE_CIPHER  = "AES_256/CBC/PKCS5Padding";
    private static final String PBKDF2_ALGO   = "PBKDF2WithHmacSHA256";

    private static final int LEVEL_COUNT      = 100000; // 未校正時のデフォルトレベル
    private static final int HARD_WRITE_MAX   = 100_000_000; // 書込レベルの上限
    private static final int HARD_READ_MIN    = 10_000_000; // 読込許容レベルの下限
    // 校正で確定した端末レベル（0=未校正→LEVEL_COUNT）
    private static int deviceCalLevel = 0;

    /** 校正結果から端末レベルを設定する */
    public static void SetDeviceCalibration(int level) {
        // Values below 1 are ignored, so an earlier calibration stays in place, or the default if
        // none was set.
        if (level >= 1) deviceCalLevel = level;
    }
    /** 端末レベル（未校正時はデフォルト LEVEL_COUNT）を返す */
    private static int DeviceCalLevel() {
        return deviceCalLevel == 0 ? LEVEL_COUNT : deviceCalLevel;
    }
    // 書込上限＝端末レベル×70（上限 HARD_WRITE_MAX）
    private static int DeviceWriteMaxLevel() {
        // Long arithmetic avoids int overflow. Uncalibrated, 100,000 × 70 gives 7,000,000. A level
        // of 2,000,000 gives 140,000,000, which is capped at 100,000,000.
        long v = (long) DeviceCalLevel() * 70L;
        if (v > HARD_WRITE_MAX) v = HARD_WRITE_MAX;
        if (v < 1) v = 1;
        return (int) v;
    }
    // 読込上限＝端末レベル×100（最低 HARD_READ_MIN）
    private static int DeviceReadMaxLevel() {
        // Uncalibrated, 100,000 × 100 equals the 10,000,000 floor. A level of 50,000 is raised to
        // that floor. The ×100 read factor is above the ×70 write factor, so a file written at the
        // cap passes the read check on the same device.
        long v = (long) DeviceCalLevel() * 100L;
        if (v < HARD_READ_MIN) v = HARD_READ_MIN;
        if (v > Integer.MAX_VALUE) v = Integer.MAX_VALUE;
        return (int) v;
    }


    /**
     * Both the key factory and the padded cipher must be available.
     */
    public static Boolean IsCryptSupport() {
        try {
            SecretKeyFactory.getInstance(PBKDF2_ALGO);
            Cipher.getInstance(WRITE_CIPHER);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    public static String Read(Context context, String uri, String charcode, String crcode, String password) {
        Status = OK;

        if (password.length() == 0) {
            Status = READERR_PASSWORD;
            return "";
        }
        byte[] bytes = ReadFile(context, uri);
        if (bytes == null) return "";

        int ctb_size = bytes.length;
        if (ctb_size == 0) {
            Status = READERR_SIZE1;
            return "";
        }
        // A file of 44 bytes or fewer has a header but no ciphertext.
        if (ctb_size <= HEADER_SIZE) {
            Status = READERR_SIZE3;
            return "";
        }
        // Each of the first four bytes is cast to a char; a wrong magic is reported as a password
        // error.
        String header = String.format("%c%c%c%c",(char)bytes[0],(char)bytes[1],(char)bytes[2],(char)bytes[3]);
        if (!header.equals(FILE_MAGIC)) {
            Status = READERR_PASSWORD;
            return "";
        }
        int data_size = ReadInt32LE(bytes,4);
        int kdf_rounds = ReadInt32LE(bytes,40);
        if (data_size < 0) {
            Status = READERR_SIZE4;
            return "";
        }
        if (kdf_rounds < 1) {
            Status = READERR_PASSWORD;
            return "";
        }
        // The count is checked before key derivation, so a header value cannot make derivation run
        // longer than this device allows.
        if (kdf_rounds > DeviceReadMaxLevel()) {
            Status = READERR_PASSWORD;
            return "";
        }
        if (ctb_size <= HEADER_SIZE + data_size) {
            Status = READERR_SIZE4;
            return "";
        }
        // Header offsets: IV at bytes 8 to 23, salt at 24 to 39, ciphertext from byte 44.
        byte[] iv = Arrays.copyOfRange(bytes, 8, 8 + IV_SIZE);
        byte[] salt = Arrays.copyOfRange(bytes, 24, 24 + SALT_SIZE);
        byte[] encrypted = Arrays.copyOfRange(bytes, HEADER_SIZE, ctb_size);

        byte[] decrypted;
        try {
            byte[] key = DeriveKey(password, salt, kdf_rounds);
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES_256");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance(READ_CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);
            // As in CtaFile, NoPadding leaves the padding in place and turns a wrong key into a
            // failed hash check rather than an exception.
            decrypted = cipher.doFinal(encrypted);
        } catch (Exception e) {
            Status = READERR_PASSWORD;
            return "";
        }

        // For example, 10 data bytes give 42 plaintext bytes, padded to 48 on write, and 48 ≥ 42
        // passes.
        if (decrypted.length < DATA_SUM_SIZE + data_size) {
            Status = READERR_SIZE5;
            return "";
        }
        byte[] sum = Arrays.copyOfRange(decrypted, 0, DATA_SUM_SIZE);
        byte[] data = Arrays.copyOfRange(decrypted, DATA_SUM_SIZE, DATA_SUM_SIZE + data_size);

        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] hash = sha256.digest(data);
            // A length mismatch or any differing byte is reported as a password error.
            if (!Arrays.equals(sum, hash)) {
                Status = READERR_PASSWORD;
                return "";
            }
        } catch (Exception e) {
            Status = READERR_PASSWORD;
            return "";
        }
        String contents = GetByteToString(data, charcode);
        return contents;
    }

    public static void Write(Context context, String uri, String contents, String password, String charcode, String crcode, int level)
    {
        int data_size;

        Status = OK;

        // With no calibration the cap is 7,000,000. A level of 9,000,000 becomes 7,000,000, and 0
        // or a negative level becomes 100,000.
        int maxlevel = DeviceWriteMaxLevel();
        if (level > maxlevel) level = maxlevel;
        if (level < 1) { level = Math.min(LEVEL_COUNT, maxlevel); if (level < 1) level = 1; }

        if (!crcode.equals("\n") ) {
            contents = contents.replace("\n", crcode);
        }
        byte[] data;
        byte[] sum;
        try {
            data = contents.getBytes(charcode);
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sum = sha256.digest(data);
        } catch (Exception e) {
            Status = WRITEERR;
            return;
        }
        data_size = data.length;
        // A new salt and IV are made for every write and stored in the header, so Read can rebuild
        // the same key.
        byte[] salt = new byte[SALT_SIZE];
        byte[] iv = new byte[IV_SIZE];
        SecureRandom Rand = new SecureRandom();
        Rand.nextBytes(salt);
        Rand.nextBytes(iv);

        byte[] header = new byte[HEADER_SIZE];
        System.arraycopy(FILE_MAGIC.getBytes(StandardCharsets.US_ASCII), 0, header, 0, 4);
        System.arraycopy(ToInt32LE(data_size), 0, header, 4, 4);
        System.arraycopy(iv, 0, header, 8, IV_SIZE);
        System.arraycopy(salt, 0, header, 24, SALT_SIZE);
        // The clamped level is stored, so Read runs the same number of iterations.
        System.arraycopy(ToInt32LE(level), 0, header, 40, 4);


        // Unlike CtaFile, there is no random prefix; the hash starts the plaintext.
        byte[] tmpdata = new byte[DATA_SUM_SIZE + data_size];
        System.arraycopy(sum, 0, tmpdata, 0, DATA_SUM_SIZE);
        System.arraycopy(data, 0, tmpdata, DATA_SUM_SIZE, data_size);

        byte[] encrypted;
        try {
            byte[] key = DeriveKey(password, salt, level);
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES_256");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance(WRITE_CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);
            encrypted = cipher.doFinal(tmpdata);
        } catch (Exception  e) {
            Status = WRITEERR;
            return;
        }

        // For example, 10 data bytes give a 48-byte ciphertext and a 92-byte file.
        byte[] result = new byte[header.length + encrypted.length];
        System.arraycopy(header, 0, result, 0, header.length);
        System.arraycopy(encrypted, 0, result, HEADER_SIZE, encrypted.length);
        WriteFile(context, uri, result);
    }

    /**
     * Little-endian, so 300 (0x12C) becomes 2C 01 00 00.
     */
    private static byte[] ToInt32LE(int n){
        byte[] b = new byte[4];
        b[0] = (byte)(n & 0xff);
        b[1] = (byte)((n >> 8) & 0xff);
        b[2] = (byte)((n >> 16) & 0xff);
        b[3] = (byte)((n >> 24) & 0xff);
        return b;
    }

    /**
     * Inverse of ToInt32LE. It reads bytes pos to pos+3, which the caller's size check of more
     * than 44 bytes covers for offsets 4 and 40.
     */
    private static int ReadInt32LE(byte[] bytes, int pos){
        return (bytes[pos + 3] & 0xff) << 24 | (bytes[pos + 2] & 0xff) << 16 | (bytes[pos + 1] & 0xff) << 8 | (bytes[pos] & 0xff);
    }

    /**
     * Returns a 256-bit key. The character mapping below takes part in every derivation, so
     * changing it would make existing files fail their hash check.
     */
    private static byte[] DeriveKey(String password, byte[] salt, int iterations) throws Exception{
        char[] passbyte = password.toCharArray();
        // 非ASCII文字は '?' に置き換える
        for (int cnt = 0; cnt < passbyte.length; cnt++) {
            if ( passbyte[cnt] > 0x7f ) passbyte[cnt] = '?';
        }
        PBEKeySpec spec = new PBEKeySpec(passbyte, salt, iterations, (KEY_SIZE * 8));
        SecretKeyFactory skf = SecretKeyFactory.getInstance(PBKDF2_ALGO);
        SecretKey key = skf.generateSecret(spec);
        return key.getEncoded();
    }

    /**
     * 端末キャリブレーション
     * 鍵導出の処理時間を計測し、目標時間に相当するレベルを求める。
     * @param targetMillis 目標時間（ミリ秒）
     * @return 最終的に選択されたレベル
     */
    public static int CalibrateLevel(int targetMillis) {
        byte[] salt = new byte[SALT_SIZE];
        SecureRandom Rand = new SecureRandom();
        Rand.nextBytes(salt);

        String mock_password = "CALIBRATE0";
        try {
            int l1 = 10;
            // This run is not timed, which keeps any first-call setup cost out of the measurement
            // below.
            DeriveKey(mock_password, salt, l1);
            long ts = SystemClock.elapsedRealtime();
            int l2 = 10_000;
            DeriveKey(mock_password, salt, l2);
            long t2 = SystemClock.elapsedRealtime() - ts;
            int l3 = l2;
            // If 10,000 iterations took under 3 ms, the timing is too coarse, so it is measured
            // again at 100,000.
            if (t2 < 3) {
                l3 = 100_000;
                ts = SystemClock.elapsedRealtime();
                DeriveKey(mock_password, salt, l3);
                t2 = SystemClock.elapsedRealtime() - ts;
            }
            // A time that still rounds to 0 ms gives no usable rate, so the default is returned.
            if (t2 <= 0) return LEVEL_COUNT;
            // Iterations are scaled linearly to the target. For example, 10,000 iterations in 50
            // ms with a 1,000 ms target give 200,000.
            long level = (long) ((double) l3 * (double) targetMillis / (double) t2);

            if (level < 1) level = 1;
            return (int)((level > Integer.MAX_VALUE) ? Integer.MAX_VALUE : level);

        } catch (Exception  e) {
            // Any failure while deriving falls back to the default level.
            return LEVEL_COUNT;
        }
    }
}
