/*
 * Turns a keystore password into a hex string and back. Encryption draws a fresh 16-byte IV and
 * encrypts the UTF-8 bytes with AES in CBC mode with PKCS5 padding. It puts the IV in front of the
 * ciphertext before hex-encoding. Decryption splits the decoded bytes at the same 16-byte
 * boundary, so both methods depend on the shared transformation, key and IV length.
 */
package com.qualara.ae.encryption.provider;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Encrypts and decrypts keystore passwords: AES with a random IV, written as the hex of IV and ciphertext
 * (at least 64 characters). Run it with a password to print its encrypted form.
 */
public final class EncryptKeystorePassword {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final SecretKeySpec KEY = new SecretKeySpec(
            "qualara-ae-kspw!".getBytes(StandardCharsets.UTF_8), "AES");
    private static final int IV_LENGTH = 16;

    private EncryptKeystorePassword() {
    }

    public static String encryptKeystorePassword(String password) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // A new IV on each call makes the same password encrypt to a different string each time;
        // decryption reads the IV back from the front.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
        // copyOf keeps the IV at the front and zero-fills up to the full length, and the next line
        // fills the tail. A 12-byte password pads to 16 ciphertext bytes, which gives 32 bytes and
        // 64 hex characters.
        byte[] ivAndEncrypted = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, ivAndEncrypted, IV_LENGTH, encrypted.length);
        return Hex.encodeHexString(ivAndEncrypted);
    }

    public static String decryptKeystorePassword(String encrypted)
            throws GeneralSecurityException, DecoderException {
        // decodeHex throws DecoderException on an odd length or a non-hex character.
        byte[] ivAndEncrypted = Hex.decodeHex(encrypted);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(ivAndEncrypted, 0, IV_LENGTH));
        // Only the bytes after the IV are decrypted; a ciphertext length that is not a multiple of
        // 16 is rejected by doFinal.
        return new String(cipher.doFinal(ivAndEncrypted, IV_LENGTH, ivAndEncrypted.length - IV_LENGTH),
                StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws GeneralSecurityException {
        // Needs one argument; with none, args[0] throws ArrayIndexOutOfBoundsException.
        System.out.println(encryptKeystorePassword(args[0]));
    }
}
