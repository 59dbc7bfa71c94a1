/*
 * Stand-in for the GCM client library's GCMRegistrar, which can't be had here (nor can GCM itself).
 * register and unregister answer later through the app's GCMIntentService, on one worker thread;
 * the registration id ("stub-<UUID>") is kept in SharedPreferences. While an id is kept and the
 * system property "allsafe.url" is set, one poller per process pulls the pushes queued for it on
 * the replacement server (GET gcm/pull?regid=<id>) and hands each to onMessage as the extra "msg".
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class GCMRegistrar {

    private static final String TAG = "GCMRegistrar";
    private static final String SERVER_PROPERTY = "allsafe.url";
    private static final String REG_ID = "regId";

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "GCM stand-in delivery");
        thread.setDaemon(true);
        return thread;
    });

    private static GCMBaseIntentService service; // worker thread only

    private static volatile Thread poller;
    private static Context pollerApp;

    /**
     * Makes a local id without any network request, unlike the library, which asks Google's
     * servers and answers through a broadcast. senderIds is ignored.
     */
    public static void register(Context context, String... senderIds) {
        Context app = context.getApplicationContext();
        deliver(app, s -> {
            String regId = preferences(app).getString(REG_ID, "");
            if (regId.isEmpty()) {
                regId = "stub-" + UUID.randomUUID();
                preferences(app).edit().putString(REG_ID, regId).commit();
            }
            startPoller(app);
            s.onRegistered(app, regId);
        });
    }

    public static void unregister(Context context) {
        Context app = context.getApplicationContext();
        deliver(app, s -> {
            String regId = preferences(app).getString(REG_ID, "");
            preferences(app).edit().remove(REG_ID).commit();
            stopPoller();
            s.onUnregistered(app, regId);
        });
    }

    /** The kept registration id, or "". Starts the poller when there is one. */
    public static String getRegistrationId(Context context) {
        Context app = context.getApplicationContext();
        // The library also returns "" after the app's version code changes; this stub never checks
        // the version.
        String regId = preferences(app).getString(REG_ID, "");
        if (!regId.isEmpty()) {
            startPoller(app);
        }
        return regId;
    }

    /**
     * The library also records when this flag expires; this stub keeps only the flag.
     */
    public static void setRegisteredOnServer(Context context, boolean flag) {
        preferences(context.getApplicationContext()).edit().putBoolean("onServer", flag).commit();
    }

    /** Stops the poller; the registration stays. */
    public static void onDestroy(Context context) {
        stopPoller();
    }

    private static SharedPreferences preferences(Context app) {
        return app.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }

    /** Calls the app's GCMIntentService on the worker thread; it is made once per application context. */
    private static void deliver(Context app, Consumer<GCMBaseIntentService> call) {
        WORKER.execute(() -> {
            try {
                if (service == null || service.getBaseContext() != app) {
                    service = (GCMBaseIntentService) app.getClassLoader()
                            .loadClass(app.getPackageName() + ".GCMIntentService").getDeclaredConstructor().newInstance();
                    service.attach(app);
                }
                call.accept(service);
            } catch (Exception e) {
                Log.e(TAG, "The app's GCMIntentService failed", e);
            }
        });
    }

    /** Starts polling for app unless it is polled already; a poller for another application context ends. */
    private static synchronized void startPoller(Context app) {
        if (System.getProperty(SERVER_PROPERTY) == null || pollerApp == app) {
            return;
        }
        Thread thread = new Thread(() -> poll(app), "GCM stand-in poller");
        thread.setDaemon(true);
        poller = thread;
        pollerApp = app;
        thread.start();
    }

    private static synchronized void stopPoller() {
        poller = null;
        pollerApp = null;
    }

    private static void poll(Context app) {
        while (poller == Thread.currentThread()) {
            String server = System.getProperty(SERVER_PROPERTY);
            String regId = preferences(app).getString(REG_ID, "");
            if (server != null && !regId.isEmpty()) {
                try {
                    pull(app, new URL(server + "gcm/pull?regid=" + URLEncoder.encode(regId, StandardCharsets.UTF_8)));
                } catch (Exception e) {
                    Log.w(TAG, "Pulling pushes failed: " + e);
                }
            }
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Delivers the pushes in the server's answer, {"code":"true","data":["<json>",...]} (taken off its queue). */
    private static void pull(Context app, URL url) throws IOException {
        try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            for (JsonElement message : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("data")) {
                Intent intent = new Intent().putExtra("msg", message.getAsString());
                deliver(app, s -> s.onHandleIntent(intent));
            }
        }
    }
}
