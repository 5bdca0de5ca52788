/*
 * Decodes bytes with a charset found by name; an unknown name makes Charset.forName throw.
 */
package util;

import java.nio.charset.Charset;

/**
 * Turns bytes into text.
 */
public final class EncodingUtil {

    private EncodingUtil() {
    }

    public static String decode(byte[] bytes, String charsetName) {
        return new String(bytes, Charset.forName(charsetName));
    }
}
