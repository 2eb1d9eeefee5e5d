/*
 * Encodes text as UTF-8 and then Base64, using - and _ in place of + and /, keeping padding and
 * adding no line breaks; "hi" gives "aGk=".
 */
package com.velmenex.mobile.util;

import android.util.Base64;

import java.nio.charset.Charset;

public class Base64Helper {

    /**
     * URL-safe Base64 of the string's UTF-8 bytes, on one line.
     */
    public static String base64URLEncode(String text) {
        return Base64.encodeToString(text.getBytes(Charset.forName("UTF-8")), Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
