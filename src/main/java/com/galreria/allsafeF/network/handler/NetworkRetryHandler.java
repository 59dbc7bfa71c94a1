/*
 * Counts calls to retryRequest, incrementing the count before comparing it with one.
 */
package com.galreria.allsafeF.network.handler;

public class NetworkRetryHandler {

	private int count = 0;

	public NetworkRetryHandler() {
	}

	public boolean retryRequest(Exception exception) {

		this.count++;
		return this.count < 1;
	}
}
