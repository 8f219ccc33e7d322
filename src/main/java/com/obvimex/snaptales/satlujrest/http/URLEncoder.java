/*
 * Percent-encodes a URL byte by byte over its UTF-8 form, after checking that it parses as a
 * java.net.URL; toURI wraps the result.
 */
package com.obvimex.snaptales.satlujrest.http;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Makes a raw URL, which may hold spaces or non-ASCII characters, into a valid URI. Escapes that
 * are already there are kept.
 */
public class URLEncoder {
    private static final String ILLEGAL = " \"<>\\^`{|}";
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static URI toURI(String url) throws URISyntaxException, MalformedURLException {
        return new URI(encodeURL(url));
    }

    public static String encodeURL(String url) throws MalformedURLException {
        // Only a parse check: it throws MalformedURLException, for example for a missing or
        // unknown protocol, before anything is encoded.
        new URL(url);
        StringBuilder encoded = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            // Encodes controls and space (up to 0x20), DEL and every byte of a multi-byte
            // character (0x7f and above), and the listed characters; '%' is not listed. Example:
            // "a b/é" becomes "a%20b/%C3%A9".
            if (c <= 0x20 || c >= 0x7f || ILLEGAL.indexOf(c) >= 0) {
                encoded.append('%').append(HEX[c >> 4]).append(HEX[c & 0xf]);
            } else {
                encoded.append((char) c);
            }
        }
        return encoded.toString();
    }
}
