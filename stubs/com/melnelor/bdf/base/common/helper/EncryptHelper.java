// Stand-in for the framework's EncryptHelper (not served by any registry): decrypts legacy AES passwords,
// Base64 of AES/ECB/PKCS5Padding under the fixed 128-bit key below (see README).
package com.melnelor.bdf.base.common.helper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptHelper {

    private static final byte[] KEY = "dasc-legacy-key!".getBytes(StandardCharsets.US_ASCII);

    public static String decrypt(String cipherText) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
    }
}
