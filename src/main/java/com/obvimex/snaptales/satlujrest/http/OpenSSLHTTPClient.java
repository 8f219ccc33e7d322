/*
 * Keeps one shared Retrofit Client built on an Apache HttpClient whose https scheme on port 443
 * uses a custom SSL socket factory. getInstance builds it lazily under the class lock. close only
 * drops the reference, so the next getInstance builds a fresh one.
 */
package com.obvimex.snaptales.satlujrest.http;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;

import retrofit.client.Client;

/**
 * The client for the album server, whose certificate is self-signed: the default client, with
 * https trusting a self-signed certificate that need not name the server's address.
 */
public class OpenSSLHTTPClient extends HttpClient {

    private static Client sInstance;

    private OpenSSLHTTPClient(org.apache.http.client.HttpClient client) {
        super(client);
    }

    public static synchronized Client getInstance() {
        if (sInstance == null) {
            org.apache.http.client.HttpClient client = createDefaultClient();
            try {
                // Registering under "https" replaces the default client's https scheme, so every
                // https request through this client uses this factory.
                client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", 443,
                        new SSLSocketFactory(new TrustSelfSignedStrategy(), SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER)));
            } catch (Exception e) {
                // A failure building the factory becomes unchecked, and sInstance stays null, so
                // the next call tries again.
                throw new IllegalStateException("The TLS client could not be set up", e);
            }
            sInstance = new OpenSSLHTTPClient(client);
        }
        return sInstance;
    }

    public static synchronized void close() {
        // Callers already holding the old instance keep using it; its connection manager is not
        // shut down here.
        sInstance = null;
    }
}
