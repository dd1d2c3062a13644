package com.application.core.utils;

import android.util.Base64;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESCrypt {

    private final static String ALGORITHM = "AES";

    /**
     * Encrypt specified data by AES crypto
     *
     * @param data     specified data
     * @param password specified password
     * @return encrypted data
     * @throws Exception
     */
    public static String encrypt(String data, String password) throws Exception {
        Key key = generateKey(password);
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encVal = cipher.doFinal(data.getBytes("utf-8"));
        return Base64.encodeToString(encVal, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
    }

    /**
     * Decrypt specified encrypted data by AES crypto
     *
     * @param encryptedData specified data
     * @param password      specified password
     * @return decrypted data
     * @throws Exception
     */
    public static String decrypt(String encryptedData, String password) throws Exception {
        final Key key = generateKey(password);
        final Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, key);
        final byte[] decodedValue = Base64.decode(encryptedData, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
        final byte[] decValue = cipher.doFinal(decodedValue);
        return new String(decValue, "utf-8");
    }

    private static Key generateKey(String password) {
        return new SecretKeySpec(password.getBytes(), ALGORITHM);
    }
}
