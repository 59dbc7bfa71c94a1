/*
 * Wraps one Apache DefaultHttpClient configured with Network's connection and socket timeouts and
 * passes each request straight through to it. Callers get an instance from newInstance, call
 * execute as often as needed, and then call close. Close shuts down the connection manager, so an
 * instance is meant for one round of use only.
 */
package com.galreria.allsafeF.network.http;

import com.galreria.allsafeF.network.Network;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HTTP client of HttpUtil: one connection per instance, with Network's connection and socket
 * timeouts.
 */
@SuppressWarnings("deprecation")
public final class AndroidHttpClient {

	private final DefaultHttpClient xHttpClient;

	private AndroidHttpClient(HttpParams params) {
		xHttpClient = new DefaultHttpClient(params);
	}

	/**
	 * The params are filled before the client is built, so both timeouts apply to every request
	 * the client makes.
	 */
	public static AndroidHttpClient newInstance() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, Network.CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, Network.SOCKET_TIMEOUT);
		return new AndroidHttpClient(params);
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return xHttpClient.execute(request);
	}

	public ClientConnectionManager getConnectionManager() {
		return xHttpClient.getConnectionManager();
	}

	/**
	 * Once the manager is shut down this instance is finished; ImageDownHelper builds a new one
	 * for every download for this reason.
	 */
	public void close() {
		getConnectionManager().shutdown();
	}
}
