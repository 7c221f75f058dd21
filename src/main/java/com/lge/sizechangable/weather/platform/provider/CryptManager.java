/*
 * Keeps one AES key in the Android keystore and uses it to turn strings into Base64 ciphertext and
 * back. The first construction, normally through getInstance, runs initCrypt, which imports a new
 * key under ALIAS_WEATHER only when getSecretKey finds none stored. encryptData builds a fresh
 * AES/CBC/PKCS7 cipher on each call, while decryptData reuses one cached decrypt cipher. Both use
 * the fixed IV_BYTES and the key cached in the static sKey. Checked failures are logged and turn
 * into a null result instead of propagating.
 */
package com.lge.sizechangable.weather.platform.provider;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;
import android.util.Base64;

import com.lge.sizechangable.weather.platform.util.WLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptManager {
    private static final String TAG = "CryptManager";
    public static final String KEYSTORE_PROVIDER_ANDROID_KEYSTORE = "AndroidKeyStore";
    public static final String ALIAS_WEATHER = "weather_alias";

    /**
     * Sixteen bytes, one AES block; the same IV is given to both ciphers, as CBC decryption needs
     * the IV that was used for encryption.
     */
    private static final byte[] IV_BYTES = {0x14, 0x05, 0x63, 0x39, 0x12, 0x07, 0x34, 0x22,
                                            0x42, 0x08, 0x70, 0x64, 0x79, 0x73, 0x10, 0x02};

    private Context mContext;
    /**
     * Static state is shared by all instances; once sKey is loaded it is reused for the life of
     * the process, and while it is null each getSecretKey call reads the keystore again.
     */
    public static CryptManager sCryptoManager = null;
    private static SecretKey sKey = null;
    private static Cipher sDecryptCipher = null;

    public CryptManager(Context context) {
        mContext = context;
        initCrypt();
    }

    /**
     * Lazily creates a single instance; the Context of the first call is kept and contexts passed
     * later are ignored.
     */
    public static CryptManager getInstance(Context context) {
        if (sCryptoManager == null) {
            sCryptoManager = new CryptManager(context);
        }
        return sCryptoManager;
    }

    /**
     * Loads the AndroidKeyStore with no load parameter and reads the entry under ALIAS_WEATHER,
     * which gives null when no such entry exists. On any keystore error the failure is logged and
     * sKey stays null, so the next call tries again.
     */
    public static SecretKey getSecretKey() {
        try {
            if (sKey == null) {
                KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
                keyStore.load(null);
                sKey = (SecretKey) keyStore.getKey(ALIAS_WEATHER, null);
            }
        } catch (IOException e) {
            WLog.e(TAG, "Cannot get Secret Key : " + e);
            e.printStackTrace();
        } catch (CertificateException e) {
            WLog.e(TAG, "Cannot get Secret Key : " + e);
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            WLog.e(TAG, "Cannot get Secret Key : " + e);
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            WLog.e(TAG, "Cannot get Secret Key : " + e);
            e.printStackTrace();
        } catch (KeyStoreException e) {
            WLog.e(TAG, "Cannot get Secret Key : " + e);
            e.printStackTrace();
        }
        return sKey;
    }

    /**
     * Returns 16 random bytes as a 24-character Base64 string with no line wrapping; the salt is
     * not stored anywhere, so the derived key exists only in the keystore entry.
     */
    private String getSalt() throws Exception {
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
        byte[] salt = new byte[16];
        sr.nextBytes(salt);
        return Base64.encodeToString(salt, Base64.NO_WRAP);
    }

    private void initCrypt() {
        SecretKey key = null;
        // A non-null result means the key was imported on an earlier run and nothing new is made.
        sKey = getSecretKey();
        try {
            if (sKey == null) {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);

                MessageDigest md = null;
                // With no signing certificate, key stays null and building the SecretKeyEntry
                // below throws; the generic Exception handler catches that and only logs it.
                if (0 < packageInfo.signatures.length) {
                    Signature sig = packageInfo.signatures[0];
                    md = MessageDigest.getInstance("SHA-256");
                    md.reset();
                    // Digest input is the salt's Base64 text bytes followed by the certificate
                    // bytes; SHA-256 yields 32 bytes, so the imported key is AES-256.
                    md.update(getSalt().getBytes());
                    md.update(sig.toByteArray());

                    key = new SecretKeySpec(md.digest(), "AES");
                }

                KeyStore keystore = KeyStore.getInstance(CryptManager.KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
                keystore.load(null);

                // Randomized encryption is turned off because both ciphers supply IV_BYTES
                // themselves, and the keystore would otherwise refuse a caller-provided IV for
                // encryption. The CBC mode and PKCS7 padding set here must match the
                // transformation strings used by the ciphers.
                keystore.setEntry(CryptManager.ALIAS_WEATHER,
                        new KeyStore.SecretKeyEntry(key),
                        new KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                                .setRandomizedEncryptionRequired(false)
                                .build());

                // sKey is still null here; the next getSecretKey call reads the imported entry
                // back from the keystore.
                WLog.d(TAG, "Success to make new SecretKey");
            } else {
                WLog.d(TAG, "Key is made previously.");
            }
        } catch (PackageManager.NameNotFoundException e) {
            WLog.e(TAG, "Cannot make Secret Key : " + e);
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            WLog.e(TAG, "Cannot make Secret Key : " + e);
            e.printStackTrace();
        } catch (KeyStoreException e) {
            WLog.e(TAG, "Cannot make Secret Key : " + e);
            e.printStackTrace();
        } catch (CertificateException e) {
            WLog.e(TAG, "Cannot make Secret Key : " + e);
            e.printStackTrace();
        } catch (IOException e) {
            WLog.e(TAG, "Cannot make Secret Key : " + e);
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            WLog.e(TAG, "Cannot make Secret Key : " + e);
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            WLog.e(TAG, "Cannot make Secret Key : " + e);
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            WLog.e(TAG, "Cannot make Secret Key : " + e);
            e.printStackTrace();
        } catch (Exception e) {
            WLog.e(TAG, "Cannot make Secret Key : " + e);
            e.printStackTrace();
        }
    }

    /**
     * inputStr must not be null. Its bytes use the platform default charset, while decryptData
     * always decodes UTF-8. Example: a 5-byte string is padded to one 16-byte block and comes back
     * as 24 Base64 characters plus the trailing line break that Base64.DEFAULT adds; a 16-byte
     * string gains a full padding block and becomes 32 bytes.
     */
    public String encryptData(String inputStr) {
        byte[] byteToCrypt = inputStr.getBytes();
        byte[] outputByte = null;
        try {
            IvParameterSpec ivParams = new IvParameterSpec(IV_BYTES);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(), ivParams);
            outputByte = cipher.doFinal(byteToCrypt);

            return new String(Base64.encodeToString(outputByte, Base64.DEFAULT));
        } catch (NoSuchAlgorithmException e) {
            WLog.e(TAG, "Cannot encrypt data : " + e);
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            WLog.e(TAG, "Cannot encrypt data : " + e);
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            WLog.e(TAG, "Cannot encrypt data : " + e);
            e.printStackTrace();
        } catch (BadPaddingException e) {
            WLog.e(TAG, "Cannot encrypt data : " + e);
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            WLog.e(TAG, "Cannot encrypt data : " + e);
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            WLog.e(TAG, "Cannot encrypt data : " + e);
            e.printStackTrace();
        }
        // Reached only after one of the logged failures above.
        return null;
    }

    /**
     * Input must be Base64 text like encryptData's output; line breaks are accepted by the DEFAULT
     * decoder, but malformed Base64 raises IllegalArgumentException, which is not caught here. A
     * wrong key or altered ciphertext normally ends in BadPaddingException and a null result.
     */
    public String decryptData(String encrpytedData) {
        try {
            WLog.d(TAG, "decryptData");
            byte[] byteToDecrypt = Base64.decode(encrpytedData, Base64.DEFAULT);
            // The shared cipher can be reused because doFinal returns it to its initialised state
            // with the same key and IV.
            byte[] decryptedByte = getDecryptCipher().doFinal(byteToDecrypt);
            return new String(decryptedByte, "UTF-8");
        } catch (NoSuchAlgorithmException e) {
            WLog.e(TAG, "Cannot decrypt data : " + e);
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            WLog.e(TAG, "Cannot decrypt data : " + e);
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            WLog.e(TAG, "Cannot decrypt data : " + e);
            e.printStackTrace();
        } catch (BadPaddingException e) {
            WLog.e(TAG, "Cannot decrypt data : " + e);
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            WLog.e(TAG, "Cannot decrypt data : " + e);
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            WLog.e(TAG, "Cannot decrypt data : " + e);
            e.printStackTrace();
        } catch (IOException e) {
            WLog.e(TAG, "Cannot decrypt data : " + e);
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            WLog.e(TAG, "Cannot decrypt data : " + e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The cipher is built with whatever key getSecretKey returns at that moment, and once stored
     * it keeps that key for the rest of the process.
     */
    private static Cipher getDecryptCipher() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException  {
        if (sDecryptCipher == null) {
            IvParameterSpec ivParams = new IvParameterSpec(IV_BYTES);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), ivParams);
            // Kept only once initialised, so a failed init is tried again on the next call.
            sDecryptCipher = cipher;
        }

        return sDecryptCipher;
    }
}
