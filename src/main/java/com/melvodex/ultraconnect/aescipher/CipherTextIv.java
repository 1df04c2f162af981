package com.melvodex.ultraconnect.aescipher;

import android.util.Base64;

/**
 * AES cipher text with the IV it was made with. As text it is "ivB64:cipherB64", both parts
 * URL-safe Base64 (padding optional), the form the shared site links carry.
 */
public class CipherTextIv {

    /** URL-safe, one line: the Base64 form of keys, IVs and cipher texts in share links. */
    static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP;

    private final byte[] cipherText;
    private final byte[] iv;

    public CipherTextIv(byte[] cipherText, byte[] iv) {
        this.cipherText = cipherText;
        this.iv = iv;
    }

    /**
     * Parses "ivB64:cipherB64"; throws IllegalArgumentException for any other text.
     */
    public CipherTextIv(String ivAndCipherText) {
        String[] parts = ivAndCipherText.split(":");
        if (parts.length != 2) {
            throw new IllegalArgumentException("Expected ivB64:cipherB64");
        }
        this.iv = Base64.decode(parts[0], BASE64_FLAGS);
        this.cipherText = Base64.decode(parts[1], BASE64_FLAGS);
    }

    public byte[] getCipherText() {
        return cipherText;
    }

    public byte[] getIv() {
        return iv;
    }

    public String getBase64CipherText() {
        return Base64.encodeToString(cipherText, BASE64_FLAGS);
    }

    public String getBase64IV() {
        return Base64.encodeToString(iv, BASE64_FLAGS);
    }
}
