/*
 * Robolectric tests for the app's worker pool and work queue, HttpUtil's POST bodies and
 * SMSHelper's sent-report handling. Before each test a local HttpServer starts on a free port and
 * stores each request body in a volatile field. After each test that server is stopped. The HTTP
 * tests post to its url and then parse or search the stored body. The SMS test takes a sent
 * PendingIntent from Robolectric's SmsManager shadow and delivers it by idling the main looper.
 */
package com.galreria.allsafeF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Looper;
import android.telephony.SmsManager;

import com.galreria.allsafeF.network.HttpUtil;
import com.galreria.allsafeF.thread.ThreadPool;
import com.galreria.allsafeF.thread.WorkQueue;
import com.galreria.allsafeF.thread.exception.AlreadyClosedException;
import com.galreria.allsafeF.util.SMSHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The worker pool, the HTTP bodies and the SMS reports. */
public class ThreadAndNetworkTest extends AppTestCase {

	/**
	 * Robolectric's Application for the running test; HttpUtil and SMSHelper are built on it.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private HttpServer capture;
	/**
	 * The server's dispatcher thread writes this field and the test thread reads it, so it is
	 * volatile. It holds only the most recent request body.
	 */
	private volatile String body;
	private String url;

	/** A server that keeps the last request body and answers {"code":"true"}. */
	@Before
	public void startCapture() throws Exception {
		// Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
		// The real port is read back below to build url.
		capture = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		capture.createContext("/", exchange -> {
			body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] reply = "{\"code\":\"true\"}".getBytes(StandardCharsets.UTF_8);
			// The length is the reply's byte count, so the client reads a fixed-length body of
			// exactly 15 bytes.
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		capture.start();
		url = "http://127.0.0.1:" + capture.getAddress().getPort() + "/";
	}

	@After
	public void stopCapture() {
		// A delay of 0 closes the listener at once instead of waiting for open exchanges, so the
		// next test's server can start.
		capture.stop(0);
	}

	@Test
	public void failingTaskLeavesThePooledThreadAlive() throws Exception {
		ThreadPool pool = new ThreadPool(1, 1, 1, 0);
		CountDownLatch ran = new CountDownLatch(1);
		pool.execute(() -> { throw new IllegalStateException("task failed"); });
		pool.execute(ran::countDown);
		// await returns false if no countDown happens within five seconds, and assertTrue then
		// fails the test. So the second task must run even though the first one threw.
		assertTrue(ran.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void dequeueOnClosedEmptyQueueThrows() throws Exception {
		WorkQueue queue = new WorkQueue();
		queue.close();
		// dequeue runs on a separate daemon thread. If it blocked instead of throwing, get would
		// time out after five seconds and fail the test, and the stuck thread would not keep the
		// JVM alive.
		FutureTask<Runnable> dequeue = new FutureTask<>(queue::dequeue);
		Thread thread = new Thread(dequeue);
		thread.setDaemon(true);
		thread.start();
		try {
			dequeue.get(5, TimeUnit.SECONDS);
			throw new AssertionError("dequeue returned");
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof AlreadyClosedException);
		}
	}

	@Test
	public void postJsonSendsAJsonBody() throws Exception {
		// The non-ASCII username checks that the JSON body survives the server's UTF-8 decoding
		// unchanged.
		new HttpUtil(app).requestPostJson(url, List.of(new BasicNameValuePair("userid", "a@example.com"), new BasicNameValuePair("username", "에이")));
		JsonObject json = JsonParser.parseString(body).getAsJsonObject();
		assertEquals("a@example.com", json.get("userid").getAsString());
		assertEquals("에이", json.get("username").getAsString());
	}

	@Test
	public void postFileWithUpperCaseOrNoExtensionUploads() throws Exception {
		// SDK 35's own table ignores case, so here only the missing extension needs the fallback.
		File dir = Files.createTempDirectory("upload").toFile();
		// Each pair is a file name and the Content-Type its multipart part must carry. For
		// example, "photo" has no extension, so it must fall back to application/octet-stream.
		String[][] cases = { { "photo.JPG", "image/jpeg" }, { "photo", "application/octet-stream" } };
		for (String[] file : cases) {
			File picture = new File(dir, file[0]);
			Files.write(picture.toPath(), new byte[] { 1, 2, 3 });
			new HttpUtil(app).requestPostFile(url, picture.getPath());
			// The captured body is the assertion message, so a failure prints the whole multipart
			// request.
			assertTrue(body, body.contains("filename=\"" + file[0] + "\"\r\nContent-Type: " + file[1]));
		}
	}

	@Test
	public void eachSmsHearsOnlyItsOwnSentReport() throws Exception {
		List<Integer> results = new ArrayList<>();
		SMSHelper sms = new SMSHelper(app, results::add);
		sms.sendSMS("010-1000-0001", "first");
		// This keeps the first message's sent PendingIntent, because the next sendSMS replaces the
		// shadow's last-sent parameters.
		PendingIntent firstSent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent();
		sms.sendSMS("010-1000-0001", "second");
		// Only the first message's report is fired, and idling the main looper delivers it to
		// registered receivers. Exactly one result must arrive, so the second message's receiver
		// must not react to it.
		firstSent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, results.size());
	}
}
