/*
 * Changes only how the sandbox class loader is set up for each test method: the
 * RobolectricTestRunner defaults, with Apache HTTP classes left to the parent loader so they come
 * from the test class path. Every class run with this runner, SnapTalesTestCase subclasses and
 * StartApp alike, gets that setup.
 */
package com.obvimex.snaptales;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs the tests and the start on Robolectric with org.apache.http taken from httpclient, not from
 * the few classes of it that android-all still ships.
 */
public class SnapTalesTestRunner extends RobolectricTestRunner {
    /**
     * The org.apache.http classes that android-all holds. Each is excluded by name as well as by
     * the package rule.
     */
    private static final String[] ANDROID_ALL_APACHE_CLASSES = {
            "org.apache.http.conn.ConnectTimeoutException",
            "org.apache.http.conn.scheme.HostNameResolver",
            "org.apache.http.conn.scheme.LayeredSocketFactory",
            "org.apache.http.conn.scheme.SocketFactory",
            "org.apache.http.conn.ssl.AbstractVerifier",
            "org.apache.http.conn.ssl.AllowAllHostnameVerifier",
            "org.apache.http.conn.ssl.AndroidDistinguishedNameParser",
            "org.apache.http.conn.ssl.BrowserCompatHostnameVerifier",
            "org.apache.http.conn.ssl.SSLSocketFactory",
            "org.apache.http.conn.ssl.StrictHostnameVerifier",
            "org.apache.http.conn.ssl.X509HostnameVerifier",
            "org.apache.http.params.CoreConnectionPNames",
            "org.apache.http.params.HttpConnectionParams",
            "org.apache.http.params.HttpParams",
    };

    public SnapTalesTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The trailing dot makes the package rule cover org.apache.http and all its sub-packages
        // while leaving names such as org.apache.httpx alone.
        InstrumentationConfiguration.Builder builder =
                new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                        .doNotAcquirePackage("org.apache.http.");
        for (String name : ANDROID_ALL_APACHE_CLASSES) {
            builder.doNotAcquireClass(name);
        }
        return builder.build();
    }
}
