/*
 * Offers MD5 hashing of strings to lowercase hex and random alphanumeric strings. getRandomString
 * builds a fresh generator backed by a new SecureRandom on each call.
 */
package com.torromex.sqba.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Random;

/**
 * Helper for security operations
 */

public class SecurityHelper {

    /**
     * Generates md5 hash
     *
     * @param val - val for generating
     * @return md5 hash
     * @throws NoSuchAlgorithmException
     */

    public static String generateMD5(String val) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(val.getBytes());
        byte messageDigest[] = digest.digest();

        StringBuilder hexString = new StringBuilder();
        for (int i = 0; i < messageDigest.length; i++)
            if ((messageDigest[i] & 0xFF) < 0x10) {
                hexString.append("0");
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            } else
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));

        return hexString.toString();
    }

    public static String getRandomString(int len) {
        RandomString random = new RandomString(len);
        return random.nextString();
    }

    private static class RandomString {

        /**
         * Create an alphanumeric string generator.
         */
        public RandomString(int length) {
            this(length, new SecureRandom());
        }

        /**
         * Create an alphanumeric strings from the given generator.
         */
        public RandomString(int length, Random random) {
            this(length, random, alphanum);
        }

        /**
         * Create session identifiers.
         */
        public RandomString(int length, Random random, String symbols) {
            // Length must be at least 1 and the alphabet must hold at least 2 symbols; a violation
            // throws IllegalArgumentException.
            if (length < 1)
                throw new IllegalArgumentException("Out length should be more then one");
            if (symbols.length() < 2)
                throw new IllegalArgumentException("Symbols string is too short");
            if (random == null)
                throw new IllegalArgumentException("Random shouldn't be null");
            this.random = random;
            this.symbols = symbols.toCharArray();
            this.buf = new char[length];
        }

        /**
         * The random number generator.
         */
        private final Random random;

        private final char[] symbols;

        /**
         * Reused by every nextString call; each call overwrites all positions before copying them
         * into a new String.
         */
        private final char[] buf;

        public static final String upper = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

        public static final String lower = upper.toLowerCase(Locale.ROOT);

        public static final String digits = "0123456789";

        /**
         * Built from the strings above, which must stay declared before it because static fields
         * initialize in textual order; it holds 62 symbols.
         */
        public static final String alphanum = upper + lower + digits;

        /**
         * Generate a random string.
         */
        public String nextString() {
            for (int idx = 0; idx < buf.length; ++idx)
                buf[idx] = symbols[random.nextInt(symbols.length)];
            return new String(buf);
        }
    }
}
