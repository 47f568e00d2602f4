/*
 * Reads and writes the "CA01" encrypted text format. Write converts line ends, encodes the text,
 * and builds a plaintext of 16 random bytes, the SHA-256 of the data, and the data. It encrypts
 * this with AES-CBC, using the SHA-256 of the password as the key and a fixed IV, then stores the
 * header, a 4-byte little-endian data length, and the ciphertext. Read does the same steps in
 * reverse and checks the hash. Both methods report their outcome through the Status inherited from
 * TomboFile, so a caller must check Status because an empty result alone does not show failure.
 */
package jp.fendatix.tompass;

import android.content.Context;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CtaFile extends TomboFile {

    private static final int DATA_RAND_SIZE = 16;
    private static final int DATA_SUM_SIZE  = 32;
    private static final String CTA_HEADER = "CA01";
    private static final String READ_CIPHER = "AES_256/CBC/NoPadding";
    private static final String WRITE_CIPHER = "AES_256/CBC/PKCS5Padding";
    private static final String IV = "AES-256-Rijndael";

    /**
     * Checks only that the padded write cipher can be created.
     */
    public static Boolean IsCryptSupport() {
        try {
            Cipher.getInstance(WRITE_CIPHER);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Returns "" on any failure and sets Status to the matching READERR code.
     */
    public static String Read(Context context, String uri, String charcode, String crcode, String password) {
        Status = OK;
        if (password.length() == 0) {
            Status = READERR_PASSWORD;
            return "";
        }
        byte[] bytes = ReadFile(context, uri);
        if (bytes == null) return "";

        int cta_size = bytes.length;
        if (cta_size <= 8) {
            Status = READERR_SIZE3;
            return "";
        }
        // The plaintext data length is stored little-endian in bytes 4 to 7. For example, 0A 00 00
        // 00 gives 10. If the top bit of byte 7 is set, the value is negative.
        int datasize = (bytes[7] & 0xff) << 24 | (bytes[6] & 0xff) << 16 | (bytes[5] & 0xff) << 8 | (bytes[4] & 0xff);
        if (datasize < 0) {
            Status = READERR_SIZE4;
            return "";
        }
        // The ciphertext must be longer than the data, because it also carries the 48-byte prefix
        // and padding.
        if (cta_size <= datasize + 8) {
            Status = READERR_SIZE4;
            return "";
        }
        // The ciphertext starts after the 4-byte header and the 4-byte length, which Read does not
        // compare against CTA_HEADER.
        byte[] encrypted = Arrays.copyOfRange(bytes, 8, cta_size);

        byte[] decrypted;
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] shahash = sha256.digest(password.getBytes());
            SecretKeySpec secretKeySpec = new SecretKeySpec(shahash, "AES_256");
            // The 16-character ASCII string gives exactly the 16 bytes that AES-CBC needs as its
            // IV.
            byte[] ivBytes = IV.getBytes();
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            // NoPadding keeps the padding bytes in the output, and the data slice below drops
            // them. A wrong key gives unreadable bytes rather than a padding exception, and the
            // hash check then catches it. Input whose length is not a multiple of 16 throws here.
            Cipher cipher = Cipher.getInstance(READ_CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);
            decrypted = cipher.doFinal(encrypted);
        } catch (Exception e) {
            Status = READERR_PASSWORD;
            return "";
        }
        // For example, 10 data bytes need at least 58 plaintext bytes; PKCS5 padding made that 64
        // on write, which passes.
        if (decrypted.length < DATA_RAND_SIZE + DATA_SUM_SIZE + datasize) {
            Status = READERR_SIZE5;
            return "";
        }
        byte[] sum = Arrays.copyOfRange(decrypted, DATA_RAND_SIZE, DATA_RAND_SIZE + DATA_SUM_SIZE);
        byte[] data = Arrays.copyOfRange(decrypted, DATA_RAND_SIZE + DATA_SUM_SIZE, DATA_RAND_SIZE + DATA_SUM_SIZE + datasize);

        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] hash = sha256.digest(data);
            // A mismatch in any of the 32 bytes is reported as a password error.
            for(int i = 0; i < DATA_SUM_SIZE; i ++) {
                if(sum[i] != hash[i]) {
                    Status = READERR_PASSWORD;
                    return "";
                }
            }
        } catch (Exception e) {
            Status = READERR_PASSWORD;
            return "";
        }
        String contents = GetByteToString(data, charcode);
        Status = OK;
        return contents;
    }

    public static void Write(Context context, String uri, String contents, String password, String charcode, String crcode)
    {
        Status = OK;

        // Text is assumed to use "\n" internally; with "\r\n", "a\nb" is written as "a\r\nb".
        if (!crcode.equals("\n") ) {
            contents = contents.replace("\n", crcode);
        }
        String header = CTA_HEADER;
        byte[] rand = new byte[DATA_RAND_SIZE];
        for(int i = 0; i < DATA_RAND_SIZE; i ++) rand[i] = (byte)(Math.random() * 255);
        byte[] data;
        byte[] sum;
        try {
            // An unknown charset name throws here and ends the write with WRITEERR.
            data = contents.getBytes(charcode);
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sum = sha256.digest(data);
        } catch (Exception e) {
            Status = WRITEERR;
            return;
        }
        // This is the encoded data length only, without the random prefix or the hash, and in the
        // byte order that Read decodes.
        byte[] datasize = {(byte)(data.length & 0xff),(byte)((data.length >> 8) & 0xff),(byte)((data.length >> 16) & 0xff),(byte)((data.length >> 24) & 0xff)};
        byte[] tmpdata = new byte[DATA_RAND_SIZE + DATA_SUM_SIZE + data.length];
        System.arraycopy(rand, 0, tmpdata, 0, DATA_RAND_SIZE);
        System.arraycopy(sum, 0, tmpdata, DATA_RAND_SIZE, DATA_SUM_SIZE);
        System.arraycopy(data, 0, tmpdata, DATA_RAND_SIZE+DATA_SUM_SIZE, data.length);

        byte[] encrypted;
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] shahash = sha256.digest(password.getBytes());
            SecretKeySpec keySpec = new SecretKeySpec(shahash, "AES_256");
            byte[] ivBytes = IV.getBytes();
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            Cipher cipher = Cipher.getInstance(WRITE_CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            encrypted = cipher.doFinal(tmpdata);
        } catch (Exception  e) {
            Status = WRITEERR;
            return;
        }
        // For example, 10 data bytes make 58 plaintext bytes, 64 bytes of ciphertext and a 72-byte
        // file.
        byte[] result = new byte[header.getBytes().length + 4 + encrypted.length];
        System.arraycopy(header.getBytes(), 0, result, 0, header.getBytes().length);
        System.arraycopy(datasize, 0, result, header.getBytes().length, datasize.length);
        System.arraycopy(encrypted, 0, result, header.getBytes().length + datasize.length, encrypted.length);
        WriteFile(context, uri, result);
    }
}
