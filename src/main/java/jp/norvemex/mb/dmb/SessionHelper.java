/*
 * Tracks the device's SIM identity in the Preferences SharedPreferences file. A phone number
 * (Android Q and later) or the IMSI (earlier versions) is AES-encrypted, hex-encoded and compared
 * with a stored value to give getSimStatus its status code. ParaA and ParaB values pass through a
 * reversible character shuffle before being written. All methods are static and use the Context
 * stored by the constructor, so an instance must be created before any of them is called.
 */
package jp.norvemex.mb.dmb;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import util.StringConcat;

public final class SessionHelper {

    /**
     * Encrypts the default-charset bytes of the input with AES in CBC mode with PKCS5 padding;
     * output is padded to the next 16-byte block, so an 11-byte number yields 16 bytes and a
     * 16-byte input yields 32.
     */
    private static byte[] encryptAes(String plainTextStr) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // KeySpec
        byte[] keyBytes = (StringConcat.concat(StringConcat.concat(StringConcat.concat(new String("KEY_PL"), "ACEHOL"), "DER_AE"), "S_256_") + "00000000").getBytes();
        SecretKeySpec secretkeyspec = new SecretKeySpec(keyBytes, "AES");
        // IV
        byte[] ivBytes = (StringConcat.concat(StringConcat.concat(StringConcat.concat(new String("000"), "000"), "000"), "000") + "0000").getBytes();
        IvParameterSpec ivparameterspec = new IvParameterSpec(ivBytes);
        // encrypt
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretkeyspec, ivparameterspec);
        return cipher.doFinal(plainTextStr.getBytes());
    }

    /**
     * The context goes into a static field and replaces any earlier one; every static method below
     * depends on it.
     */
    public SessionHelper(Context context) {
        SessionHelper.context = context;
    }

    /**
     * Applies five character swaps whose positions depend only on the length; shuffleBackward
     * performs the same swaps in reverse order, and since each swap undoes itself,
     * shuffleBackward(shuffleForward(s)) equals s.
     */
    private static String shuffleForward(String s) {
        String s2 = new String(s);
        int strlen = s2.length();
        char[] chars = new char[strlen];
        // Empty input returns early; a 1-character string comes back unchanged because every
        // computed index is 0.
        if (strlen == 0) {
            return "";
        }
        for (int i = 0; i < strlen; i++) {
            chars[i] = s2.charAt(i);
        }
        // Worked example for a 32-character hex string: the swaps are 0 with 31, 16 with 21, 6
        // with 26, 5 with 15, and 3 with 28.
        int last = strlen - 1;
        char one_chars = chars[last];
        chars[last] = chars[0];
        chars[0] = one_chars;
        int half = strlen / 2;
        char half_chars = chars[half];
        int half_last = strlen / 3;
        chars[half] = chars[strlen - 1 - half_last];
        chars[strlen - 1 - half_last] = half_chars;
        int half_quarter = strlen / 5;
        char half_quarter_chars = chars[half_quarter];
        int half_encrypt = (strlen / 6);
        chars[half_quarter] = chars[strlen - 1 - half_encrypt];
        chars[strlen - 1 - half_encrypt] = half_quarter_chars;
        half_quarter_chars = chars[half_encrypt];
        chars[half_encrypt] = chars[strlen - half - 1];
        chars[strlen - half - 1] = half_quarter_chars;
        int half_encrypt_last = strlen / 10;
        half_quarter_chars = chars[half_encrypt_last];
        chars[half_encrypt_last] = chars[strlen - 1 - strlen / 9];
        chars[strlen - 1 - strlen / 9] = half_quarter_chars;
        return String.valueOf(chars);
    }

    /**
     * Stores the value in ParaC as given, without encryption or shuffling; getSecondaryKey reads
     * it back only when ParaB is empty.
     */
    public static void saveSecondaryKey(String primary_key_str) {
        SharedPreferences sharedpreferences = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedpreferences_edit = sharedpreferences.edit();
        sharedpreferences_edit.putString("ParaC", primary_key_str);
        sharedpreferences_edit.commit();
    }

    /**
     * Returns the unshuffled ParaA value, which is the hex ciphertext written by saveEncryptedKey,
     * or an empty string when none is stored.
     */
    private static String readPrimaryKey() {
        SharedPreferences sharedpreferences = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        return shuffleBackward(sharedpreferences.getString("ParaA", ""));
    }

    /**
     * Encrypts and hex-encodes the value, then stores it shuffled under ParaA; if encryption
     * fails, ParaA is left unchanged.
     */
    public static void saveEncryptedKey(String primary_key_str) {
        try {
            String s1 = toHex(encryptAes(primary_key_str));
            SharedPreferences sharedpreferences = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedpreferences_edit = sharedpreferences.edit();
            sharedpreferences_edit.putString("ParaA", shuffleForward(s1));
            sharedpreferences_edit.commit();
        } catch (Exception e) {
            // Failures are ignored
        }
    }

    /**
     * Reverses shuffleForward by applying its swaps last-to-first; strlen - strlen / 2 - 1 is the
     * same index as strlen - half - 1 there.
     */
    private static String shuffleBackward(String s) {
        String s2 = new String(s);
        int strlen = s2.length();
        char[] chars = new char[strlen];
        if (strlen == 0) {
            return "";
        }
        for (int i = 0; i < strlen; i++) {
            chars[i] = s2.charAt(i);
        }
        int half_last = strlen / 10;
        char half_last_chars = chars[half_last];
        chars[half_last] = chars[strlen - 1 - strlen / 9];
        chars[strlen - 1 - strlen / 9] = half_last_chars;
        int half_encrypt = (strlen / 6);
        half_last_chars = chars[half_encrypt];
        chars[half_encrypt] = chars[strlen - strlen / 2 - 1];
        chars[strlen - strlen / 2 - 1] = half_last_chars;
        int half_quarter = strlen / 5;
        half_last_chars = chars[half_quarter];
        chars[half_quarter] = chars[strlen - 1 - half_encrypt];
        chars[strlen - 1 - half_encrypt] = half_last_chars;
        half_last_chars = chars[strlen / 2];
        int half_quarter_2 = strlen / 3;
        chars[strlen / 2] = chars[strlen - 1 - half_quarter_2];
        chars[strlen - 1 - half_quarter_2] = half_last_chars;
        half_last_chars = chars[strlen - 1];
        chars[strlen - 1] = chars[0];
        chars[0] = half_last_chars;
        return String.valueOf(chars);
    }

    /**
     * Returns the unshuffled ParaB value, which is the hex ciphertext of the IMSI saved by
     * getSimStatus, or an empty string.
     */
    private static String readImsiKey() {
        SharedPreferences sharedpreferences = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        return shuffleBackward(sharedpreferences.getString("ParaB", ""));
    }

    /**
     * Codes as computed below: 0 means the IMSI matches or was just stored. 1 means no IMSI or an
     * exception, or on Q and later no number with both keys stored. 2 means the identifier differs
     * from the stored one. 3 means the number matches. 4 means no number, or no stored number. 5
     * means the number is only "+".
     */
    public static int getSimStatus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                String raw_phone_number_str = PhoneLocaleUtils.getPhoneNumber2(context);
                // Without a phone number, the result depends on the stored keys
                if (raw_phone_number_str == null || raw_phone_number_str.isEmpty()) {
                    // Example: with no number, ParaA set and ParaB and ParaC both empty, the
                    // result is 4; with a secondary key in ParaB or ParaC as well, it is 1.
                    if (!readPrimaryKey().isEmpty() && !getSecondaryKey().isEmpty()) {
                        return 1;
                    }
                    return 4;
                }
                if ("+".equals(raw_phone_number_str)) {
                    return 5;
                }

                // Encrypt raw Number
                raw_phone_number_str = toHex(encryptAes(raw_phone_number_str));
                String old_saved_number_str = readPrimaryKey();
                if (old_saved_number_str.isEmpty()) {
                    return 4;
                } else if (raw_phone_number_str.equals(old_saved_number_str)) {
                    return 3;
                } else {
                    return 2;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return 1;
            }
        } else {
            try {
                // getSubscriberId throws SecurityException without phone-state permission; that
                // lands in the catch and yields 1.
                String raw_imsi_str = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
                // No IMSI available
                if (raw_imsi_str == null || raw_imsi_str.equals("")) {
                    return 1;
                } else {
                    // Encrypt raw IMSI
                    raw_imsi_str = toHex(encryptAes(raw_imsi_str));
                    String old_saved_imsi_str = readImsiKey();
                    // Save the new IMSI if not stored yet
                    if (old_saved_imsi_str.equals("")) {
                        SharedPreferences sharedpreferences1 = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor sharedpreferences1_edit = sharedpreferences1.edit();
                        sharedpreferences1_edit.putString("ParaB", shuffleForward(raw_imsi_str));
                        sharedpreferences1_edit.commit();
                        return 0;
                    } else if (raw_imsi_str.equals(old_saved_imsi_str)) {
                        return 0;
                    } else {
                        // SIM replacement
                        return 2;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                return 1;
            }
        }
    }

    /**
     * Removes ParaB, ParaC and ParaA through the stored context, then writes IMSI_USED_AGREEMENT
     * false through the context argument; each change is committed separately.
     */
    public static void clearPreferences(Context context) {
        // Remove saved secondaryKey
        SharedPreferences preferences1 = SessionHelper.context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor1 = preferences1.edit();
        editor1.remove("ParaB");
        editor1.commit();
        // Remove saved fallback secondaryKey
        SharedPreferences preferences2 = SessionHelper.context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();
        editor2.remove("ParaC");
        editor2.commit();
        // Remove saved primaryKey
        SharedPreferences preferences3 = SessionHelper.context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor3 = preferences3.edit();
        editor3.remove("ParaA");
        editor3.commit();

        // Reset the agreement flag
        SharedPreferences preferences4 = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor4 = preferences4.edit();
        editor4.putBoolean("IMSI_USED_AGREEMENT", false);
        editor4.commit();
    }

    @TargetApi(Build.VERSION_CODES.Q)
    public static String hashMsisdn(String raw_msisdn) {
        String hashValue = "";
        try {
            // 秘密鍵を使ってHMAC鍵を準備
            String secret = "HMAC_KEY_PLACEHOLDER";
            SecretKeySpec hmacKeySpec = new SecretKeySpec(secret.getBytes(), "HmacSHA256");

            // HMAC-SHA256インスタンスを初期化
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(hmacKeySpec);

            // 電話番号をバイト配列に変換してHMACを計算
            byte[] hmacBytes = mac.doFinal(raw_msisdn.getBytes());

            // Base64エンコード
            hashValue = new String(Base64.getEncoder().encode(hmacBytes), StandardCharsets.UTF_8);

            Log.d("hash", "hashMsisdnHmac computed");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hashValue;
    }

    public static String getPrimaryKey() {
        return SessionHelper.readPrimaryKey();
    }

    /**
     * Prefers the unshuffled ParaB value and falls back to the raw ParaC value when ParaB is
     * empty; if both are missing, it returns an empty string.
     */
    public static String getSecondaryKey() {
        String secondary_key_str = SessionHelper.readImsiKey();
        if (secondary_key_str.isEmpty()) {
            SharedPreferences sharedpreferences = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
            secondary_key_str = sharedpreferences.getString("ParaC", "");
        }
        return secondary_key_str;
    }

    /**
     * Public wrapper around encryptAes plus toHex that returns an empty string instead of
     * throwing.
     */
    public static String encryptToHex(String plainTextStr) {
        String hex_encrypted_str;
        try {
            byte[] encrypted_bytes = encryptAes(plainTextStr);
            hex_encrypted_str = toHex(encrypted_bytes);
        } catch (Exception e) {
            hex_encrypted_str = "";
            e.printStackTrace();
        }
        return hex_encrypted_str;
    }

    /**
     * Writes two lowercase hex digits per byte: masking with 0xFF turns byte -1 into 255, printed
     * as ff, and values below 16 get a leading zero, so 10 becomes 0a.
     */
    private static String toHex(byte[] bytes) {
        StringBuffer stringbuffer = new StringBuffer(bytes.length * 2);

        for (int counter = 0; counter < bytes.length; ++counter) {
            int raw = bytes[counter];
            int value = raw & 0xFF;
            if (value < 16) {
                stringbuffer.append("0");
            }

            stringbuffer.append(Integer.toHexString(value));
        }

        return stringbuffer.toString();
    }

    /**
     * Null until the first constructor call; until then every method that reads preferences throws
     * NullPointerException.
     */
    private static Context context;
}
