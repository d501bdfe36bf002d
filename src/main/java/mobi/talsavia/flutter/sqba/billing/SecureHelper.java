/*
 * Static helpers that build random strings with SecureRandom and hex-encoded MD5 digests. All
 * methods share one static random source, and the private constructor blocks instances.
 */
package mobi.talsavia.flutter.sqba.billing;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

public final class SecureHelper {
    private static final int minLength = 25;
    private static final int maxLength = 35;

    /**
     * 63 symbols: ten digits, lower- and upper-case letters and a hyphen.
     */
    private static final char[] chars = "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-".toCharArray();

    private static Random random = new SecureRandom();

    private SecureHelper() {
    }

    public static String generateRandomSimpleString(){
        // Decimal text of a value from 0 to Integer.MAX_VALUE - 1.
        return Integer.toString(random.nextInt(Integer.MAX_VALUE));
    }

    public static String generateRandomString() {
        // Gives lengths from 25 to 34, because the upper bound is exclusive.
        return generateRandomString(minLength, maxLength);
    }

    public static String generateRandomString(int length) {
        // A bound of length + 1 makes nextInt(1) return 0, so the result is exactly length
        // characters long.
        return generateRandomString(length, length + 1);
    }

    public static String generateRandomString(int min, int max) {
        // max is exclusive and must be greater than min, otherwise nextInt throws
        // IllegalArgumentException.
        int r = min + random.nextInt(max - min);
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < r; i++) {
            result.append(chars[random.nextInt(chars.length)]);
        }

        return result.toString();
    }


    public static String generateMD5(String str) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }



        // getBytes uses the platform default charset, so non-ASCII input is hashed in that
        // encoding.
        messageDigest.update(str.getBytes());
        byte[] digest = messageDigest.digest();


        StringBuilder hexString = new StringBuilder();
        for (byte aDigest : digest) {
            // Masking maps signed bytes to 0..255, e.g. -1 becomes 255 ("ff"); values below 16 get
            // a leading zero so every byte yields two hex digits, e.g. 10 gives "0a".
            int appendChar = aDigest & 0xFF;
            if (appendChar < 16) {
                hexString.append("0").append(Integer.toHexString(appendChar));
            } else {
                hexString.append(Integer.toHexString(appendChar));
            }
        }

        return hexString.toString();
    }

}
