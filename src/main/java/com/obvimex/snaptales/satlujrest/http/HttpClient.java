/*
 * Wraps an Apache DefaultHttpClient as a Retrofit client that is shared through a lazily held
 * singleton. createDefaultClient sets 30 s connect and 20 s read timeouts, turns on redirects
 * handled by CustomRedirectHandler, and pools connections through a thread-safe manager. The
 * static get and doHttpRequest methods encode the URL and run the request on the shared instance.
 * close drops that instance, so the next getInstance call builds a fresh one.
 */
package com.obvimex.snaptales.satlujrest.http;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Arrays;

import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import retrofit.client.ApacheClient;
import retrofit.client.Client;
import retrofit.client.Header;
import retrofit.client.Request;
import retrofit.client.Response;

public class HttpClient extends ApacheClient{

	private static final int CONNECT_TIMEOUT_MILLIS = 30 * 1000; // 30 seconds
	private static final int READ_TIMEOUT_MILLIS = 20 * 1000; // 20 seconds

	public static final String GET = "GET";
	public static final String USER_AGENT_HEADER = "User-Agent";

	public static final String USER_AGENT_UBUNTU_LINUX_FIREFOX_24 = "Mozilla/5.0 (X11; Ubuntu; Linux x86_64; rv:24.0) Gecko/20100101 Firefox/24.0";

	private HttpClient() {
		// The default implemented one is not thread safe.
		super(createDefaultClient());
	}

	protected HttpClient(org.apache.http.client.HttpClient client) {
		super(client);
	}

	public static Client getInstance() {
		return SingletonHolder.getInstance();
	}

	protected static org.apache.http.client.HttpClient createDefaultClient() {
		final HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT_MILLIS);
		HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT_MILLIS);

		HttpClientParams.setRedirecting(params, true);

		// The user agent comes from the http.agent system property, not from the constant above.
		HttpProtocolParams
				.setUserAgent(params, System.getProperty("http.agent"));

		DefaultHttpClient defaultHttpClient = new DefaultHttpClient(createConnectionManager(params), params);
		defaultHttpClient.setRedirectHandler(new CustomRedirectHandler());
		
		return defaultHttpClient;
	}
	/**
	 * A throwaway DefaultHttpClient is built only to borrow its scheme registry; the pooled
	 * manager itself uses the given params.
	 */
	private static ClientConnectionManager createConnectionManager(HttpParams params) {
		org.apache.http.client.HttpClient client = new DefaultHttpClient();
		
		return new ThreadSafeClientConnManager(params, client.getConnectionManager().getSchemeRegistry());
	}

	private static final class SingletonHolder {

		/**
		 * Built when the holder class is first touched; the null check in getInstance rebuilds it
		 * after close.
		 */
		private static Client INSTANCE = new HttpClient();

		public static Client getInstance() {
			if (INSTANCE == null)
				INSTANCE = new HttpClient();
			return INSTANCE;
		}
	}

	/**
	 * Only clears the reference; a request already holding the old client keeps using it.
	 */
	public static void close() {
		if (SingletonHolder.INSTANCE != null)
			SingletonHolder.INSTANCE = null;
	}

	public static Response get(String url, Header... headers)
			throws IOException, URISyntaxException {

		return doHttpRequest(url, GET, headers);
	}

	/**
	 * The URL goes through URLEncoder.encodeURL first, the varargs headers become a list (empty
	 * when none are passed), and the request has no body.
	 */
	public static Response doHttpRequest(String url, String method,
			Header... headers) throws IOException, URISyntaxException {
		return getInstance().execute(
				new Request(method, URLEncoder.encodeURL(url), Arrays
						.asList(headers), null));
	}
}
