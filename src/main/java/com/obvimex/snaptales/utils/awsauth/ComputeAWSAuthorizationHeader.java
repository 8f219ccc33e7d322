/*
 * Builds the two headers for one storage GET, in the form HMAC-SHA1 request signing expects, from
 * the current time and the URL's path. A new map is returned on each call.
 */
package com.obvimex.snaptales.utils.awsauth;

import android.util.Base64;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a GET of a storage URL: the Date header and an Authorization header holding the HMAC-SHA1
 * of the request's date and path under the account's secret key.
 */
public class ComputeAWSAuthorizationHeader {

    private static final String ACCESS_KEY_ID = "AWS_ACCESS_KEY_ID";
    private static final String SECRET_ACCESS_KEY = "AWS_SECRET_ACCESS_KEY";

    public static Map<String, String> getAuthorizationHeader(String url) {
        // Locale.US and GMT keep the day and month names in English and the hour in GMT, whatever
        // the device settings.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Read once, so the header and the signed text carry the same second.
        String date = format.format(new Date());
        String stringToSign = "GET\n\n\n" + date + "\n" + URI.create(url).getRawPath();
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SECRET_ACCESS_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String signature = Base64.encodeToString(mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Date", date);
            headers.put("Authorization", "AWS " + ACCESS_KEY_ID + ":" + signature);
            return headers;
        } catch (Exception e) {
            // Wraps the checked algorithm and key exceptions as unchecked.
            throw new IllegalStateException("HmacSHA1 is not available", e);
        }
    }
}
