/*
 * Turns an update-server answer back into text by Base64-decoding it, decrypting it with a key
 * derived from the password, and reading the result as UTF-8. Every failure reaches the caller as
 * one checked GeneralSecurityException.
 */
package a6;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** ถอดรหัสคำตอบของเซิร์ฟเวอร์อัพเดต: Base64 ของ AES/CBC/PKCS5Padding, คีย์คือ SHA-256 ของรหัสผ่าน, IV เป็นศูนย์ 16 ไบต์ */
public final class CryptoUtil {

    public static String decrypt(String password, String data) throws GeneralSecurityException {
        // The digest is always 32 bytes, so the cipher runs as AES-256 whatever the password's
        // length.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        byte[] encrypted;
        try {
            encrypted = Base64.getDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            // Wrapping the unchecked decoder error means callers catch only
            // GeneralSecurityException, which they already must handle for a wrong key or bad
            // padding.
            throw new GeneralSecurityException("ข้อมูลไม่ใช่ Base64", e);
        }
        return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    }
}
