/*
 * Static string helpers for a null-or-empty test, a regex search, and null-to-empty conversion.
 */
package com.evriro.grabit.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StrUtil {


    private StrUtil() {
    }


    /**
     * 是否为null，或者空字符串
     */
    public static boolean isBlank(String str) {
        // Whitespace-only text such as " " is not blank here.
        return null == str || "".equals(str);
    }

    public static boolean match(String matchStr, String matchStrEd) {
        // The pattern is compiled on every call. find matches any part of matchStr, so
        // match("abc1", "\\d") is true.
        Pattern p = Pattern.compile(matchStrEd);
        Matcher m = p.matcher(matchStr);
        return m.find();
    }


    public static String dealNullStr(String str) {
        return null == str ? "" : str;
    }

}
