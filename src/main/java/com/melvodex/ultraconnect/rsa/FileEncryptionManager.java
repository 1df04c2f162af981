package com.melvodex.ultraconnect.rsa;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

/**
 * Holds the RSA key pair of the camera activation: the camera gets the public modulus and
 * returns the activation key encrypted with it (raw RSA, no padding), which is decrypted here.
 */
public class FileEncryptionManager {

    private static final int KEY_BITS = 1024;
    private static FileEncryptionManager instance;

    private KeyPair keyPair;

    private FileEncryptionManager() {
    }

    public static synchronized FileEncryptionManager getInstance() {
        if (instance == null) {
            instance = new FileEncryptionManager();
        }
        return instance;
    }

    /**
     * Makes a new key pair, replacing the previous one.
     */
    public void generateKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(KEY_BITS);
        keyPair = generator.generateKeyPair();
    }

    /**
     * The public modulus as unsigned big-endian bytes (KEY_BITS / 8 of them).
     */
    public byte[] getPublicKeyModulesBytes() {
        BigInteger modulus = ((RSAPublicKey) keyPair.getPublic()).getModulus();
        byte[] bytes = modulus.toByteArray();
        // toByteArray adds a zero sign byte when the top bit is set.
        return bytes[0] == 0 ? ArrayUtils.subarray(bytes, 1, bytes.length) : bytes;
    }

    public byte[] decryptByPrivateKey(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        return cipher.doFinal(data);
    }
}
