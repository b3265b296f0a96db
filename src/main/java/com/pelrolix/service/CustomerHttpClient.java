/*
 * The default ProxySelector is read when each client is built, and it honours http.proxyHost and
 * http.proxyPort, which is how the tests send the app's requests to their local server.
 */
package com.pelrolix.service;

import java.net.ProxySelector;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;

public class CustomerHttpClient {

	/**
	 * A new client for each load: the tasks leave a response unread on their error paths, which
	 * would use up the connections of a shared pool. Routes follow the JVM's proxy setting.
	 */
	public static HttpClient getHttpClient() {
		DefaultHttpClient client = new DefaultHttpClient();
		client.setRoutePlanner(new ProxySelectorRoutePlanner(
				client.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
		return client;
	}
}
