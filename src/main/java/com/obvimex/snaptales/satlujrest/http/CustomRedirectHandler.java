/*
 * Chooses the redirect target for the Apache client by converting the Location header with
 * URLEncoder.toURI. It defers to the default handler when that header is missing or the conversion
 * throws.
 */
package com.obvimex.snaptales.satlujrest.http;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

public class CustomRedirectHandler extends DefaultRedirectHandler {
	@Override
	public URI getLocationURI(HttpResponse response, HttpContext context)
			throws ProtocolException {
		URI uri = null;
		Header locationHeader = response.getFirstHeader("Location");
		// Only the first Location header is considered.
		if (locationHeader != null) {
			try {
				uri = URLEncoder.toURI(locationHeader.getValue());
			} catch (URISyntaxException | MalformedURLException e) {
				uri = super.getLocationURI(response, context);
			}
		} else {
			uri = super.getLocationURI(response, context);
		}
		return uri;
	}
}
