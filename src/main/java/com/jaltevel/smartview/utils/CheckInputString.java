package com.jaltevel.smartview.utils;

import java.util.regex.Pattern;

/**
 * Input checks used by the login, sign-up, share and device forms.
 */
public class CheckInputString {
    private static final Pattern EMAIL = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
    /** Printable ASCII without spaces: letters, digits and ASCII symbols. */
    private static final Pattern PSW = Pattern.compile("[\\x21-\\x7E]+");

    /** True when the text is a well-formed email address. */
    public boolean checkEmail1(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    /** True when the password holds only printable ASCII characters (no spaces, no emoji). */
    public boolean checkpsw(String psw) {
        return psw != null && PSW.matcher(psw).matches();
    }

    /** True when the text holds an emoji (or other symbol outside the normal text planes). */
    public boolean containsEmoji(String source) {
        if (source == null) return false;
        for (int i = 0; i < source.length(); ) {
            int cp = source.codePointAt(i);
            if (isEmoji(cp)) return true;
            i += Character.charCount(cp);
        }
        return false;
    }

    private static boolean isEmoji(int cp) {
        return cp >= 0x1F000                       // emoticons, pictographs, flags, ...
                || (cp >= 0x2600 && cp <= 0x27BF)  // misc symbols, dingbats
                || (cp >= 0x2300 && cp <= 0x23FF)  // misc technical (watch, hourglass, ...)
                || (cp >= 0x2B00 && cp <= 0x2BFF)  // arrows, stars
                || cp == 0x200D || cp == 0x20E3    // joiner, keycap
                || (cp >= 0xFE00 && cp <= 0xFE0F)  // variation selectors
                || (cp >= 0xD800 && cp <= 0xDFFF); // lone surrogate
    }
}
