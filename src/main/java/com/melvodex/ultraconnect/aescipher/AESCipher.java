/*
 * Each call to encrypt or decrypt builds a new Cipher from the stored transformation. generateKey
 * and generateIv draw on one shared SecureRandom. encrypt keeps the IV next to the cipher text in
 * a CipherTextIv, so decryptString can read it back from there. Decryption needs the same key that
 * encrypted the text.
 */
package com.melvodex.ultraconnect.aescipher;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * AES in CBC mode: AES/CBC/PKCS5Padding by default (shared site links), or the transformation
 * given (the camera activation uses AES/CBC/NoPadding). Texts are UTF-8.
 */
public class AESCipher {

    private static final String DEFAULT_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * AES-256 keys.
     */
    private static final int KEY_BITS = 256;
    /**
     * The IV must match the 16-byte AES block that CBC chains from; with any other length,
     * Cipher.init throws InvalidAlgorithmParameterException.
     */
    private static final int IV_BYTES = 16;

    private final String transformation;
    /**
     * Shared by key and IV generation for this instance.
     */
    private final SecureRandom random = new SecureRandom();

    private AESCipher(String transformation) {
        this.transformation = transformation;
    }

    public static AESCipher getInstance() {
        return new AESCipher(DEFAULT_TRANSFORMATION);
    }

    public static AESCipher getInstance(String transformation) {
        return new AESCipher(transformation);
    }

    public SecretKey generateKey() throws GeneralSecurityException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(KEY_BITS, random);
        return keyGenerator.generateKey();
    }

    public byte[] generateIv() {
        byte[] iv = new byte[IV_BYTES];
        random.nextBytes(iv);
        return iv;
    }

    /**
     * URL-safe one-line Base64, as SiteListActivity decodes the key of a shared link.
     */
    public String encodeToBase64String(byte[] data) {
        return Base64.encodeToString(data, CipherTextIv.BASE64_FLAGS);
    }

    public CipherTextIv encrypt(byte[] iv, byte[] plainText, SecretKey secretKey) throws GeneralSecurityException {
        // A new Cipher on each call means no state is kept between calls; with a NoPadding
        // transformation, doFinal needs a plain text whose length is a whole number of 16-byte
        // blocks.
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
        return new CipherTextIv(cipher.doFinal(plainText), iv);
    }

    public CipherTextIv encryptString(byte[] iv, String plainText, SecretKey secretKey) throws Exception {
        return encrypt(iv, plainText.getBytes("UTF-8"), secretKey);
    }

    /**
     * The IV comes from cipherTextIv, so only the key has to be supplied; with padding, a wrong
     * key usually ends in a BadPaddingException.
     */
    public String decryptString(CipherTextIv cipherTextIv, SecretKey secretKey) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(cipherTextIv.getIv()));
        return new String(cipher.doFinal(cipherTextIv.getCipherText()), "UTF-8");
    }
}
