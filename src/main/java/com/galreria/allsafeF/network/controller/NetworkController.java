/*
 * Runs HTTP requests on a thread pool and reports each outcome to a BaseHandler as a message with
 * what 0, arg1 the HTTP status, arg2 a result code and obj a response of the class given to the
 * constructor. A 200 reply body is parsed with Gson into that class. Any other status yields a
 * fresh default instance. An exception becomes a failure result code plus a fresh instance.
 * Status, result and response sit in fields shared by every request on this controller, so
 * concurrent requests overwrite each other and the getters show whichever finished last.
 */
package com.galreria.allsafeF.network.controller;

import android.content.Context;
import android.os.Message;

import com.google.gson.Gson;
import com.galreria.allsafeF.base.BaseContext;
import com.galreria.allsafeF.base.BaseHandler;
import com.galreria.allsafeF.network.HttpUtil;
import com.galreria.allsafeF.network.Network;
import com.galreria.allsafeF.network.request.BaseRequest;
import com.galreria.allsafeF.network.response.BaseResponse;
import com.galreria.allsafeF.thread.ThreadPool;
import com.galreria.allsafeF.util.Logger;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class NetworkController extends BaseContext {

	/**
	 * Stays INITIALIZATION until a request gets a status. Exceptions never update it, so a failed
	 * request reports the previous request's status in arg1.
	 */
	private int statusCode = Network.STATUS.INITIALIZATION;
	private int resultCode = Network.RESULT.FAIL_UNKNOWN;
	private BaseResponse response;

	/**
	 * Both Gson and newInstance build this class. If newInstance fails inside the catch blocks,
	 * response keeps its previous value, which may be null.
	 */
	private Class<? extends BaseResponse> clazz;

	public NetworkController(Context context,
			Class<? extends BaseResponse> returnClass) {
		super(context);
		this.clazz = returnClass;
	}

	/**
	 * Uploads fileName through HttpUtil.requestPostFile on a pool thread, then handles the reply
	 * exactly as request does.
	 */
	public void requestFile(final String url, final String fileName,
			final BaseHandler handler) {

		ThreadPool.run(new Runnable() {

			@Override
			public void run() {
				HttpUtil httpUtil = new HttpUtil(getApplicationContext());
				Gson gson = new Gson();

				try {
					Logger.d(url + " start.");
					HttpUtil.NetworkResult networkResult = httpUtil.requestPostFile(url, fileName);
					Logger.d(url + " response.\n" + networkResult.response);
					if (networkResult.statusCode == HttpStatus.SC_OK) {
						// For an empty body Gson returns null. Reading response.code then throws
						// NullPointerException, which maps to FAIL_JSON.
						response = gson.fromJson(networkResult.response, clazz);
					} else {
						// The new instance keeps code "false", so the result code becomes whatever
						// Network.getResult gives for that string.
						response = clazz.newInstance();
					}
					setStatusCode(networkResult.statusCode);
					setResultCode(response.code);
					Logger.d(url + " end.");
				} catch (Exception e) {
					setResultCode(getExceptionResultCode(e));
					try {
						response = clazz.newInstance();
					} catch (IllegalAccessException e1) {
						e1.printStackTrace();
					} catch (InstantiationException e1) {
						e1.printStackTrace();
					}
				} finally {
					// Runs on success and on failure, so the handler always gets exactly one
					// message per request, delivered on the handler's own thread.
					handler.sendMessage(Message.obtain(handler, 0, statusCode, resultCode, response));
				}

			}
		});
	}

	/**
	 * The shorter overloads fill in GET and/or null parameters and delegate to the four-argument
	 * form.
	 */
	public void request(String url, BaseHandler handler) {
		request("GET", url, null, handler);
	}

	public void request(String methodName, String url, BaseHandler handler) {
		request(methodName, url, null, handler);
	}

	public void request(String url, final BaseRequest requestParams, BaseHandler handler) {
		request("GET", url, requestParams, handler);
	}

	public void request(final String methodName,
						final String url,
						final BaseRequest requestParams,
						final BaseHandler handler) {

		ThreadPool.run(new Runnable() {

			@Override
			public void run() {
				HttpUtil httpUtil = new HttpUtil(getApplicationContext());
				Gson gson = new Gson();

				try {
					Logger.d(url + " start.");
					HttpUtil.NetworkResult networkResult = null;

					// Stays empty when requestParams is null or empty, so the request carries no
					// parameters. The order of pairs follows HashMap iteration and is not fixed.
					List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
					if (requestParams != null && !requestParams.isEmpty()) {
						Set<String> keyDataSet = requestParams.keySet();
						Iterator<String> iterator = keyDataSet.iterator();

						while (iterator.hasNext()) {
							String key = iterator.next();
							String value = requestParams.get(key);
							nameValuePairList.add(new BasicNameValuePair(key, value));
							// Only the parameter name is logged; values may hold credentials
							Logger.d(url + " parameter. " + key);
						}
					}

					if (methodName.equalsIgnoreCase("GET")) {
						networkResult = httpUtil.requestGet(url, nameValuePairList);
					} else if (methodName.equalsIgnoreCase("POST")) {
						networkResult = httpUtil.requestPost(url, nameValuePairList);
					}

					Logger.d(url + " response.\n" + networkResult.response);
					if (networkResult.statusCode == HttpStatus.SC_OK) {
						response = gson.fromJson(networkResult.response, clazz);
					} else {
						response = clazz.newInstance();
					}
					setStatusCode(networkResult.statusCode);
					setResultCode(response.code);
					Logger.d(url + " end.");
				} catch (Exception e) {
					setResultCode(getExceptionResultCode(e));
					try {
						response = clazz.newInstance();
					} catch (IllegalAccessException e1) {
						e1.printStackTrace();
					} catch (InstantiationException e1) {
						e1.printStackTrace();
					}
				} finally {
					handler.sendMessage(Message.obtain(handler, 0, statusCode, resultCode, response));
				}
			}
		});
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getResultCode() {
		return this.resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}
	/**
	 * The server's code string is turned into an int through Network.getResult.
	 */
	public void setResultCode(String resultCode) {
		this.resultCode = Network.getResult(resultCode);
	}
	public BaseResponse getObject() {
		return response;
	}

	public void setObject(BaseResponse object) {
		this.response = object;
	}

	/**
	 * Maps an exception to a result code: FAIL_JSON (-1) for JSONException or NullPointerException,
	 * FAIL_NETWORK (-2) for IOException and its timeout subclasses, FAIL_UNKNOWN (-3) otherwise.
	 * Gson's JsonSyntaxException is no JSONException and lands in FAIL_UNKNOWN.
	 */
	private int getExceptionResultCode(Exception exception) {
		// This starting value is always replaced by one of the branches below.
		int result = Network.RESULT.FAIL_JSON;
		Logger.d("NetworkController.exception()", exception);

		if (exception instanceof JSONException) {
			result = Network.RESULT.FAIL_JSON;
		} else if (exception instanceof ConnectTimeoutException) {
			result = Network.RESULT.FAIL_NETWORK;
		} else if (exception instanceof SocketTimeoutException) {
			result = Network.RESULT.FAIL_NETWORK;
		} else if (exception instanceof IOException) {
			result = Network.RESULT.FAIL_NETWORK;
		} else if (exception instanceof NullPointerException) {
			result = Network.RESULT.FAIL_JSON;
		} else {
			result = Network.RESULT.FAIL_UNKNOWN;
		}

		return result;
	}
}
