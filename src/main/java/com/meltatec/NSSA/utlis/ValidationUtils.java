/*
 * Checks and normalizes user input: regex validators for digits, passwords, URLs, usernames and
 * 11-digit mobile numbers, plus space removal and phone formatting. Every validator goes through
 * matchesRegex, which rejects null and empty input and then matches the whole string.
 */
package com.meltatec.NSSA.utlis;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class ValidationUtils {
    public static String removeSpaces(CharSequence charSequence) {
        if (TextUtils.isEmpty(charSequence)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < charSequence.length(); i++) {
            // Only the space character is removed; tabs and other whitespace stay.
            if (charSequence.charAt(i) != ' ') {
                sb.append(charSequence.charAt(i));
            }
        }
        return sb.toString();
    }

    public static boolean matchesRegex(String regex, CharSequence charSequence) {
        // Because of this check, isDigitsOnly("") is false even though its pattern allows zero
        // digits.
        if (charSequence == null || charSequence.length() <= 0) {
            return false;
        }
        return Pattern.matches(regex, charSequence);
    }

    public static boolean isDigitsOnly(CharSequence charSequence) {
        return matchesRegex("^[0-9]*$", charSequence);
    }

    /**
     * Accepts 6 to 20 characters from digits, letters and the listed punctuation, but not all of
     * one class. "abc123" and "abcDEF" pass, while "abcdef" and "123456" fail.
     */
    public static boolean isValidPassword(CharSequence charSequence) {
        return matchesRegex("^(?![0-9]+$)(?![a-z]+$)(?![A-Z]+$)(?![,\\.#%'\\+\\*\\-:;^_`]+$)[,\\.#%'\\+\\*\\-:;^_`0-9A-Za-z]{6,20}$", charSequence);
    }

    public static boolean isUrl(CharSequence charSequence) {
        return matchesRegex("[a-zA-Z]+://[^\\s]*", charSequence);
    }

    /**
     * Accepts 6 to 20 word characters or CJK ideographs. The lookbehind rejects a trailing
     * underscore, so "user_name" passes and "username_" fails.
     */
    public static boolean isValidUsername(CharSequence charSequence) {
        return matchesRegex("^[\\w\\u4e00-\\u9fa5]{6,20}(?<!_)$", charSequence);
    }

    /**
     * "13812345678" becomes "138 1234 5678", since the second insert at index 8 counts the first
     * space. The input needs at least 7 characters, or insert throws
     * StringIndexOutOfBoundsException.
     */
    public static String formatPhone(String phone) {
        StringBuilder sb = new StringBuilder(phone);
        sb.insert(3, " ");
        sb.insert(8, " ");
        return sb.toString();
    }

    /**
     * The number without spaces, or "" when it is not an 11-digit mobile number starting with 1
     * (the +86 rule the phone field formats to).
     */
    public static String getPhoneNumber(String input) {
        String phone = removeSpaces(input);
        return matchesRegex("^1[0-9]{10}$", phone) ? phone : "";
    }

    static {
        new java.util.ArrayList<>();
    }
}
