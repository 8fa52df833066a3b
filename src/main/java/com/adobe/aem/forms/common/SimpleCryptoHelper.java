/*
 * Encrypts and decrypts strings with password-based encryption, using a random key stored per
 * install as the password. getEncryptionKey reads the key from a file in the app's files
 * directory, or generates and saves one on first use. It caches the key in a static field that
 * encrypt and decrypt share. clearKey drops both the cache and the file, so the next call creates
 * a new key, and text encrypted earlier cannot be decrypted with it. encrypt and decrypt both
 * return null when the key cannot be obtained or the cipher fails.
 */
package com.adobe.aem.forms.common;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class SimpleCryptoHelper {

    protected static final String LOG_TAG = "SimpleCryptoHelper";
    private static final String ENCRYPTION_FILE_NAME = "/account.manager";
    /**
     * Generated keys are MAX_LENGTH - 1 = 20 characters long.
     */
    private static final int MAX_LENGTH = 20 + 1;
    /**
     * Cached key: null until first loaded or generated, and null again after clearKey or a failed
     * file read or write.
     */
    private static String generatedEncryptionKey;

    /**
     * 8-byte Salt
     */
    private static final byte[] SALT = {
            (byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x04,
            (byte) 0x05, (byte) 0x06, (byte) 0x07, (byte) 0x08,
    };

    private static String getEncryptionKey(Context context) throws GeneralSecurityException {
        if (null == SimpleCryptoHelper.generatedEncryptionKey) {
            File keyFile = new File(context.getFilesDir().getAbsolutePath() + ENCRYPTION_FILE_NAME);
            try {
                if (keyFile.exists()) {
                    byte[] data = new byte[(int) keyFile.length()];
                    FileInputStream fileInputStream = new FileInputStream(keyFile);
                    try {
                        fileInputStream.read(data);
                    }
                    finally {
                        fileInputStream.close();
                    }
                    SimpleCryptoHelper.generatedEncryptionKey = new String(data);
                }
                else {
                    // First use: a fresh key is cached and then written to the file, so later runs
                    // read back the same key.
                    SimpleCryptoHelper.generatedEncryptionKey = SimpleCryptoHelper.generateRandomKey();
                    FileOutputStream fos = new FileOutputStream(keyFile);
                    try {
                        fos.write(SimpleCryptoHelper.generatedEncryptionKey.getBytes());
                    }
                    finally {
                        fos.close();
                    }
                }
            }
            catch (IOException e) {
                // A key that could not be read or stored is not used.
                SimpleCryptoHelper.generatedEncryptionKey = null;
                // Wrapped so callers see a single exception type; encrypt and decrypt turn it into
                // a null return.
                throw new GeneralSecurityException(e);
            }
        }
        return SimpleCryptoHelper.generatedEncryptionKey;
    }

    private static String generateRandomKey() {
        SecureRandom rng = new SecureRandom();
        StringBuilder builder = new StringBuilder();
        int length = MAX_LENGTH - 1;

        for (int i = 0; i < length; i++) {
            // nextInt(0x80 - ' ') yields 0 to 95, so each character is a code point from 32
            // (space) to 127.
            builder.append((char)(' ' + rng.nextInt(0x80 - ' ')));
        }

        return builder.toString();
    }

    public static void clearKey(Context context) {
        // Resetting the cache is needed because otherwise the old key would stay in use for the
        // life of the process, even after the file is deleted.
        SimpleCryptoHelper.generatedEncryptionKey = null;
        File keyFile = new File(context.getFilesDir().getAbsolutePath() + ENCRYPTION_FILE_NAME);
        if (keyFile.exists()) {
        	keyFile.delete();
        }
    }

    /**
     * <p>
     * Encrypt data using password based encryption
     * </p>
     *
     * @param plainText clear text to encrypt
     * @return encrypted data.  Return string contains the data in base64 format
     */
    public static String encrypt(String plainText, Context context) {
        try {
            char[] password = SimpleCryptoHelper.getEncryptionKey(context).toCharArray();
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            SecretKey key = keyFactory.generateSecret(new PBEKeySpec(password));
            // The salt and the iteration count of 20 must match those in decrypt, or data
            // encrypted here cannot be read back.
            PBEParameterSpec paramSpec = new PBEParameterSpec(SALT, 20);
            Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
            cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
            // Plain text is encoded as UTF-8, and the ciphertext is Base64-encoded with DEFAULT
            // flags, which decrypt reverses.
            return Base64.encodeToString(cipher.doFinal(plainText.getBytes("UTF-8")), Base64.DEFAULT);
        }
        catch (GeneralSecurityException e) {
            return null;
        }
        catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * <p>
     * Decrypt data using password based encryption
     * </p>
     *
     * @param encrypted to decrypt.  It should be in base64 format
     * @return decrypted clear text
     */
    public static String decrypt(String encrypted, Context context) {
        try {
            char[] password = SimpleCryptoHelper.getEncryptionKey(context).toCharArray();
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            SecretKey key = keyFactory.generateSecret(new PBEKeySpec(password));
            PBEParameterSpec paramSpec = new PBEParameterSpec(SALT, 20);
            Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
            cipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
            // Reverses encrypt: Base64-decodes the input, decrypts it with the same key, salt and
            // count, and reads the bytes as UTF-8.
            return new String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT)), "UTF-8");
        }
        catch (GeneralSecurityException e) {
            return null;
        }
        catch (IOException e) {
            return null;
        }
    }

}
