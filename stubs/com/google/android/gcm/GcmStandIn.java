/*
 * Part of the stand-in for the GCM client library (gcm.jar, com.google.android.gcm), written from
 * the app's callers. Google's GCM service can't be had here, so this class plays it in-process
 * for GCMRegistrar and GCMBaseIntentService:
 *
 *  - register / unregister are answered later on one worker thread (as GCM answers through an
 *    intent), with a registration id "stub-<UUID>" made once and kept until unregistered;
 *  - the app's service is found as GCM's library finds it by default
 *    (context.getPackageName() + ".GCMIntentService"), made once, attached to the application
 *    context and given the intents one at a time on the worker thread, as an IntentService would;
 *  - once a registration id exists, one daemon poller per process asks the replacement server
 *    (GET <allsafe.url>gcm/pull?regid=<id>, answer {"code":"true","data":["<json>", ...]}) every
 *    ~300 ms and delivers each entry as a RECEIVE intent with extra "msg". Without the system
 *    property "allsafe.url" no polling is done.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

final class GcmStandIn {

    private static final String TAG = "GCMStandIn";

    static final String SERVER_URL_PROPERTY = "allsafe.url";
    private static final long POLL_INTERVAL_MS = 300;
    private static final int CONNECT_TIMEOUT_MS = 2000;
    private static final int READ_TIMEOUT_MS = 5000;
    private static final long INITIAL_BACKOFF_MS = 3000;
    private static final long MAX_BACKOFF_MS = 60000;
    private static final String DEFAULT_SERVICE_CLASS = ".GCMIntentService";

    /** One worker: GCM's answers and messages reach the app's service one at a time, in order. */
    private static final ScheduledExecutorService WORKER = newWorker();

    // Touched only on the worker thread.
    private static GCMBaseIntentService service;
    private static Context serviceContext;

    private static long backoffMs = INITIAL_BACKOFF_MS;

    private static Poller poller;

    private GcmStandIn() {
    }

    static Context appContext(Context context) {
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }

    // ---- GCM's service: registration ----

    static void requestRegistration(Context context) {
        final Context app = appContext(context);
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                String regId = GCMRegistrar.readRegistrationId(app);
                if (regId.length() == 0) {
                    regId = "stub-" + UUID.randomUUID();
                }
                Intent intent = new Intent(GCMBaseIntentService.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
                intent.setPackage(app.getPackageName());
                intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId);
                deliverNow(app, intent);
            }
        });
    }

    static void requestUnregistration(Context context) {
        final Context app = appContext(context);
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(GCMBaseIntentService.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
                intent.setPackage(app.getPackageName());
                intent.putExtra(GCMBaseIntentService.EXTRA_UNREGISTERED, app.getPackageName());
                deliverNow(app, intent);
            }
        });
    }

    /** After SERVICE_NOT_AVAILABLE: retries the failed operation later, doubling the wait each time. */
    static void scheduleRetry(Context context) {
        final Context app = appContext(context);
        long delay;
        synchronized (GcmStandIn.class) {
            delay = backoffMs;
            backoffMs = Math.min(backoffMs * 2, MAX_BACKOFF_MS);
        }
        Log.d(TAG, "Retrying in " + delay + " ms");
        WORKER.schedule(new Runnable() {
            @Override
            public void run() {
                // Still holding an id means the failed operation was an unregister.
                if (GCMRegistrar.readRegistrationId(app).length() > 0) {
                    requestUnregistration(app);
                } else {
                    requestRegistration(app);
                }
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    static synchronized void resetBackoff() {
        backoffMs = INITIAL_BACKOFF_MS;
    }

    // ---- GCM's service: delivery to the app's GCMIntentService ----

    private static void deliverLater(final Context app, final Intent intent) {
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                deliverNow(app, intent);
            }
        });
    }

    /** On the worker thread only. */
    private static void deliverNow(Context app, Intent intent) {
        GCMBaseIntentService target = serviceFor(app);
        if (target == null) {
            return;
        }
        try {
            target.deliver(intent);
        } catch (RuntimeException e) {
            Log.e(TAG, "The app's GCM service failed on " + intent.getAction(), e);
        }
    }

    /** On the worker thread only: the app's service, made and attached once per application context. */
    private static GCMBaseIntentService serviceFor(Context app) {
        if (service != null && serviceContext == app) {
            return service;
        }
        String className = app.getPackageName() + DEFAULT_SERVICE_CLASS;
        try {
            ClassLoader loader = app.getClassLoader();
            if (loader == null) {
                loader = GcmStandIn.class.getClassLoader();
            }
            Class<? extends GCMBaseIntentService> type =
                    Class.forName(className, true, loader).asSubclass(GCMBaseIntentService.class);
            GCMBaseIntentService created = type.getDeclaredConstructor().newInstance();
            created.attachForDelivery(app);
            service = created;
            serviceContext = app;
            return created;
        } catch (Exception e) {
            Log.e(TAG, "Cannot make the app's GCM service " + className, e);
            return null;
        }
    }

    // ---- Pushes from the replacement server ----

    /** Starts the poller unless one is running (one per process) or no server is configured. */
    static synchronized void ensurePoller(Context context) {
        Context app = appContext(context);
        if (serverBase() == null) {
            return;
        }
        if (poller != null) {
            if (poller.app == app) {
                return;
            }
            poller.halt(); // another application context (e.g. a new test): follow the new one
        }
        poller = new Poller(app);
        poller.start();
    }

    static synchronized void stopPoller() {
        if (poller != null) {
            poller.halt();
            poller = null;
        }
    }

    /**
     * Called by a poller that finds nothing to poll. It ends (and gives up its place) unless a
     * registration id appeared meanwhile, which ensurePoller would have left to it.
     */
    private static synchronized boolean pollerMayStop(Poller self) {
        if (!self.halted && serverBase() != null
                && GCMRegistrar.readRegistrationId(self.app).length() > 0) {
            return false;
        }
        if (poller == self) {
            poller = null;
        }
        self.halted = true;
        return true;
    }

    private static String serverBase() {
        String base = System.getProperty(SERVER_URL_PROPERTY);
        if (base == null || base.trim().length() == 0) {
            return null;
        }
        base = base.trim();
        return base.endsWith("/") ? base : base + "/";
    }

    private static final class Poller extends Thread {
        final Context app;
        volatile boolean halted;
        private boolean failing;

        Poller(Context app) {
            super("GCM stand-in poller");
            this.app = app;
            setDaemon(true);
        }

        void halt() {
            halted = true;
            interrupt();
        }

        @Override
        public void run() {
            while (!halted) {
                String base = serverBase();
                String regId = GCMRegistrar.readRegistrationId(app);
                if (base == null || regId.length() == 0) {
                    if (pollerMayStop(this)) {
                        return;
                    }
                    continue;
                }
                for (String message : pull(base, regId)) {
                    // Already taken off the server's queue: deliver even if halted meanwhile.
                    Intent intent = new Intent(GCMBaseIntentService.INTENT_FROM_GCM_MESSAGE);
                    intent.setPackage(app.getPackageName());
                    intent.putExtra("msg", message);
                    deliverLater(app, intent);
                }
                try {
                    Thread.sleep(POLL_INTERVAL_MS);
                } catch (InterruptedException e) {
                    // halted, or a spurious wake-up: the loop condition decides
                }
            }
        }

        /** The messages queued for regId (the server empties its queue); none on any failure. */
        private List<String> pull(String base, String regId) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(base + "gcm/pull?regid=" + URLEncoder.encode(regId, "UTF-8"));
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                connection.setUseCaches(false);
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    noteFailure("HTTP " + status);
                    return Collections.emptyList();
                }
                String body = readAll(connection.getInputStream());
                failing = false;
                return parse(body);
            } catch (IOException | RuntimeException e) {
                noteFailure(e.toString());
                return Collections.emptyList();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private void noteFailure(String what) {
            if (!failing) { // log the first failure of a run only
                failing = true;
                Log.w(TAG, "Polling pushes failed: " + what);
            }
        }
    }

    static List<String> parse(String body) {
        List<String> messages = new ArrayList<String>();
        JsonElement root = JsonParser.parseString(body);
        if (!root.isJsonObject()) {
            return messages;
        }
        JsonObject object = root.getAsJsonObject();
        JsonElement code = object.get("code");
        if (code == null || !code.isJsonPrimitive() || !"true".equals(code.getAsString())) {
            return messages;
        }
        JsonElement data = object.get("data");
        if (data == null || !data.isJsonArray()) {
            return messages;
        }
        JsonArray array = data.getAsJsonArray();
        for (JsonElement entry : array) {
            if (entry == null || entry.isJsonNull()) {
                continue;
            }
            // Entries are JSON strings; an entry sent as a JSON object is passed on as its text.
            messages.add(entry.isJsonPrimitive() ? entry.getAsString() : entry.toString());
        }
        return messages;
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }

    private static ScheduledExecutorService newWorker() {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "GCM stand-in delivery");
                t.setDaemon(true);
                return t;
            }
        });
        return executor;
    }
}
