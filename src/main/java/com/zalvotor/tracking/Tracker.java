package com.zalvotor.tracking;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Formatter;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main tracking class implemented as singleton.
 */
public final class Tracker implements LocationClient.Listener {
    private final static String PREFERENCES_NAME = "com.zalvotor.tracking";
    private final static String USER_CONSENT_KEY = "userConsent";
    private final static String DISABLED_KEY = "disabled";
    private final static String LOG_TAG = "zalvotor";
    private static final String CRLF = "\r\n";
    private static final String CHARSET = "utf-8";
    public static final int DEFAULT_TIME_INTERVAL = 60;

    private static final int MAX_CHUNK_LINES = 1000;
    private static final int MAX_CHUNK_COUNT = 100;
    private static final int MIN_ERROR_DELAY = 3;
    private static final int MAX_ERROR_DELAY = 60 * 60;

    private static final String TRACKING_PATH = "/api/tracking/v5/events";
    private final static String SERVER_URL = "https://www.zalvotor.de";

    private static final int EVENT_VERSION = 1;

    private static final int MAX_ATTEMPTS = 12;

    private static volatile Tracker instance = null;

    private final Context context;
    private volatile boolean disabled;
    private volatile boolean enabled;
    private volatile boolean started;
    private volatile UserConsent userConsent;
    private String url;
    private String et;
    private String uniqueId;
    private int sendDelay;
    private int errorDelay;
    private int attempts;
    private ExecutorService sendingQueue;
    private ExecutorService operationQueue;
    private ScheduledExecutorService scheduler;
    private LinkedList<File> pendingChunks;
    private int lineCountInLastChunk;
    private JSONObject clientInfo;
    private String userAgent;
    private volatile String sharedSecret;
    private boolean autoActivityReportEnabled;
    private LocationClient locationClient;
    private volatile Location currentLocation;

    private static byte[] encodeUTF8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Should never happen
            throw new Error(e);
        }
    }

    private static String toHexString(byte[] bytes) {
        Formatter formatter = new Formatter();
        for (byte b : bytes) {
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }

    private static void appendParamToMultiPart(PrintWriter writer, String boundary, String name, String value, String mimeType) {
        writer.append("--").append(boundary).append(CRLF);
        writer.append(String.format("Content-Disposition: form-data; name=\"%s\"", name)).append(CRLF);
        writer.append(String.format("Content-Type: %s; charset=%s",
                mimeType == null ? "text/plain" : mimeType, CHARSET)).append(CRLF);
        writer.append(CRLF);
        // Each part is a boundary line, two headers, a blank line and the value, all with CRLF
        // endings as multipart requires. The flush sends each part as it is written.
        writer.append(value).append(CRLF).flush();
    }

    /**
     * Returns current UNIX timestamp
     * @return
     */
    private static long time() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Double-checked locking on the volatile instance field. The Context from the first call is
     * kept for the process lifetime, and later contexts are ignored.
     */
    public static Tracker getInstance(Context context) {
        Tracker result = instance;
        if (result == null) {
            synchronized (Tracker.class) {
                result = instance;
                if (result == null) {
                    instance = result = new Tracker(context);
                }
            }
        }
        return result;
    }

    protected Tracker(Context context) {
        this.context = context;

        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // valueOf throws if the stored string is not a UserConsent name.
        userConsent = UserConsent.valueOf(prefs.getString(USER_CONSENT_KEY, UserConsent.Unknown.name()));
        started = false;
        enabled = true;
        disabled = prefs.getBoolean(DISABLED_KEY, false);
    }

    /**
     * Starts the tracker. To pause/resume tracking use setEnabled. An already paused tracker will stay
     * paused regardless of changes to userConsent. You should use setEnabled in order to pause and resume
     * the tracker as required by the users privacy policy settings.<br>
     * The server url is taken from the com.zalvotor.serverurl property, falling back to the default url.
     * @param appCode
     *  a valid appCode of a Mobile Tracking Solution app
     */
    public synchronized void startTracker(String appCode) {
        startTracker(appCode, null, DEFAULT_TIME_INTERVAL);
    }

    /**
     * @see #startTracker
     * @param appCode
     * @param sharedSecret
     */
    public synchronized void startTracker(String appCode, String sharedSecret) {
        startTracker(appCode, sharedSecret, DEFAULT_TIME_INTERVAL);
    }

    /**
     * @see #startTracker
     * @param appCode
     * @param sharedSecret
     * @param datatransferInterval
     */
    public synchronized void startTracker(String appCode, String sharedSecret, int datatransferInterval) {
        // A second start while running has no effect. So does a start while the tracker is
        // disabled, including a disable saved by an earlier 410 response, which survives restarts.
        if (!started && !disabled) {
            if (TextUtils.isEmpty(appCode)) {
                throw new IllegalArgumentException("appCode");
            }
            Log.d(LOG_TAG, "starting tracker...");

            // Negative intervals become 0, which disables timed uploads in scheduleSendChunksAfter
            // and makes stopTracker wait 0 seconds for each executor.
            sendDelay = datatransferInterval > 0 ? datatransferInterval : 0;
            errorDelay = MIN_ERROR_DELAY;
            // The system property replaces only the host part; TRACKING_PATH is always appended.
            url = System.getProperty("com.zalvotor.serverurl", SERVER_URL) + TRACKING_PATH;
            et = appCode;
            this.sharedSecret = sharedSecret;
            uniqueId = getUniqueId();
            clientInfo = getClientInfo();
            userAgent = System.getProperty("http.agent");

            sendingQueue = Executors.newSingleThreadExecutor();
            operationQueue = Executors.newSingleThreadExecutor();
            scheduler = Executors.newSingleThreadScheduledExecutor();
            started = true;
            // Setup flushes and schedules the timer, so it runs once the scheduler and started are set
            operationQueue.submit(new Runnable() {
                @Override
                public void run() {
                    setupTracker();
                }
            });
        }
    }

    /**
     * Retrieve current client info as JSONObject.
     * @return
     */
    private JSONObject getClientInfo() {
        String appName = "Unknown";
        String appVersion = "Unknown";

        final PackageManager packageManager = context.getPackageManager();

        try {
            final ApplicationInfo applicationInfo = context.getApplicationInfo();
            if (null != packageManager && null != applicationInfo) {
                final String packageName = applicationInfo.packageName;
                final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                appVersion = packageInfo.versionName;
                appName = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
            }
        } catch (final PackageManager.NameNotFoundException ignored) { }

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // Try to read the lib version from the version.txt file
        StringBuilder libVersion = new StringBuilder("");
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/version.txt")));
            for(String currentLine; (currentLine = reader.readLine()) != null; ) {
                libVersion.append(currentLine);
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not read current version", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {}
            }
        }
        final JSONObject tempClientInfo = new JSONObject();
        try {
            tempClientInfo.put("app_name", appName);
            tempClientInfo.put("app_version", appVersion);
            tempClientInfo.put("manufacturer", Build.MANUFACTURER);
            tempClientInfo.put("model", Build.MODEL);
            tempClientInfo.put("lib_version", libVersion.toString());
            // These values come from the default display when the tracker starts and are not
            // updated afterwards.
            tempClientInfo.put("screen_width", display.getWidth());
            tempClientInfo.put("screen_height", display.getHeight());
            tempClientInfo.put("system_language", Locale.getDefault().getLanguage());
            tempClientInfo.put("system_country", Locale.getDefault().getCountry());
            tempClientInfo.put("os", "Android");
            tempClientInfo.put("os_version", android.os.Build.VERSION.RELEASE);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Could not create clientInfo JSON", e);
        }
        return tempClientInfo;
    }

    /**
     * Returns a client identifier that uniquely identifies the client
     * @return a unique identifier for this application on this device
     */
    private String getUniqueId() {
        String appId = context.getPackageName();
        // The id is the md5 hex of the package name followed by ANDROID_ID, so it is stable per
        // app and device but differs between apps.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        StringBuilder appDeviceIdBuilder = new StringBuilder(32);

        try {
            MessageDigest md = MessageDigest.getInstance("md5");
            final byte[] digest = md.digest(encodeUTF8(appId + androidId));
            for (final byte b : digest) {
                // Masking with 0xff keeps negative bytes as two hex digits, for example -1 becomes
                // ff.
                appDeviceIdBuilder.append(String.format("%02x", b & 0xff));
            }
            return appDeviceIdBuilder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Should never happen
            throw new Error(e);
        }
    }

    /**
     * Stops the tracker. If you want to pause resume the tracker, use setEnabled(boolean)
     */
    public synchronized void stopTracker() {
        // The executors are shut down in this order: scheduler, then operations, then sending.
        // Each one waits at most sendDelay seconds. Queued tasks are discarded, but files on disk
        // remain and are picked up by the next setupTracker.
        if (started) {
            Log.d(LOG_TAG, "stopping tracker...");
            started = false;
            scheduler.shutdownNow();
            try {
                scheduler.awaitTermination(sendDelay, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log.d(LOG_TAG, "Could not shutdown scheduler.");
            }
            scheduler = null;

            operationQueue.shutdownNow();
            try {
                operationQueue.awaitTermination(sendDelay, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log.d(LOG_TAG, "Could not shutdown operation queue.");
            }
            operationQueue = null;

            sendingQueue.shutdownNow();
            try {
                sendingQueue.awaitTermination(sendDelay, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log.d(LOG_TAG, "Could not shutdown sending queue.");
            }
            sendingQueue = null;
            url = null;
            pendingChunks = null;
            if (locationClient != null) {
                locationClient.stop();
            }
            Log.d(LOG_TAG, "tracker stopped");
        }
    }

    /**
     * Track when an activity was started. This should usually used in an onStart() event.
     * Has no effect once enableAutoActivityReports was called.
     * @param activity
     */
    public void trackActivityStart(Activity activity) {
        if (!autoActivityReportEnabled) {
            trackActivityLifecycle(activity, true);
        }
    }

    /**
     * Track when an activity was stopped. This should usually used in an onStop() event.
     * Has no effect once enableAutoActivityReports was called.
     * @param activity
     */
    public void trackActivityStop(Activity activity) {
        if (!autoActivityReportEnabled) {
            trackActivityLifecycle(activity, false);
        }
    }

    /**
     * Track when an application was started.
     * Has no effect once enableAutoActivityReports was called.
     */
    public void trackApplicationBegin() {
        if (!autoActivityReportEnabled) {
            trackApplicationLifecycle(true);
        }
    }

    /**
     * Track when an application was stopped.
     * Has no effect once enableAutoActivityReports was called.
     */
    public void trackApplicationEnd() {
        if (!autoActivityReportEnabled) {
            trackApplicationLifecycle(false);
        }
    }

    private void trackActivityLifecycle(Activity activity, boolean isStart) {
        String activityName;
        if (activity instanceof TrackingActivity) {
            activityName = ((TrackingActivity)activity).getTrackingName();
        } else{
            activityName = activity.getLocalClassName();
        }
        JSONObject eventData = new JSONObject();
        try {
            eventData.put("activity_name", activityName);
            eventData.put("type", isStart ? "activity_start" : "activity_stop");
            trackEvent("lifecycle", eventData);
        } catch (JSONException e) {
            Log.d(LOG_TAG, "Cannot create screen view event json", e);
        }
    }

    private void trackApplicationLifecycle(boolean isStart) {
        JSONObject eventData = new JSONObject();
        try {
            eventData.put("type", isStart ? "application_begin" : "application_end");
            trackEvent("lifecycle", eventData);
        } catch (JSONException e) {
            Log.d(LOG_TAG, "Cannot create screen view event json", e);
        }
    }


    /**
     * Tracks a manual session start event.
     */
    public void trackSessionStart() {
        trackEvent("session_start", new JSONObject());
    }

    /**
     * Tracks a manual session stop event.
     */
    public void trackSessionStop()  {
        trackEvent("session_stop", new JSONObject());
    }

    /**
     * Tracks screen views. Use different views for different identifiable views, but not for the same.
     * @param screenName
     */
    public void trackScreenView(String screenName) {
        if (!TextUtils.isEmpty(screenName)) {
            JSONObject eventData = new JSONObject();
            try {
                eventData.put("screen_name", screenName);
                trackEvent("screen_view", eventData);
            } catch (JSONException e) {
                Log.d(LOG_TAG, "Cannot create screen view event json", e);
            }
        }
    }

    /**
     * Use trackOrder to track orders of products. The order must be in json format with the following structure:
     * <pre>
     * <code>
     * {{
     *  "order_name" : "Order123",
     *  "order_id" : "17393/11.12.2012",
     *  "order_id_shop" : "17393",
     *  "order_value" : "17.45",
     *  "order_quantity" : 3,
     *  "scale" : 2,
     *  "currency" : "EUR",
     *  "category" : "LCD TV",
     *  "shop_system" : "intershop",
     *  "payment" : "ccard",
     *  "delivery" : "PickUpPoint",
     *  "cart_status" : "finished",
     *  "age" : "over21"
     * }}
     * </code>
     * </pre>
     * @param orderJSON
     */
    public void trackOrder(JSONObject orderJSON) {
        if (orderJSON != null) {
            trackEvent("order", orderJSON);
        }
    }

    /**
     * Tracks called links. All parameters are required.
     * @param linkUrl
     * @param externalUrl
     * @param linkSource
     */
    public void trackLinkCalled(String linkUrl, String externalUrl, String linkSource) {
        if (!TextUtils.isEmpty(linkUrl) && !TextUtils.isEmpty(externalUrl) && !TextUtils.isEmpty(linkSource)) {
            JSONObject eventData = new JSONObject();
            try {
                eventData.put("name", linkUrl);
                eventData.put("url", externalUrl);
                eventData.put("referrer", linkSource);
                trackEvent("link_called", eventData);
            } catch (JSONException e) {
                Log.d(LOG_TAG, "Cannot create link_called event json", e);
            }
        }
    }

    /**
     * Tracks push messages. Use pushMessageName to identify the messages.
     * @param pushMessageName
     */
    public void trackPushMessageClicked(String pushMessageName) {
        if (!TextUtils.isEmpty(pushMessageName)) {
            JSONObject eventData = new JSONObject();
            try {
                eventData.put("name", pushMessageName);
                trackEvent("push_message_clicked", eventData);
            } catch (JSONException e) {
                Log.d(LOG_TAG, "Cannot create screen view event json", e);
            }
        }
    }

    /**
     * Tracks custom events. Category and type are required; events with an empty
     * category or type are ignored. Label and value are optional.
     * @see #trackEvent(String, String, String, String)
     * @param category
     * @param type
     */
    public void trackEvent(String category, String type) {
        trackEvent(category, type, null, null);
    }

    /**
     * Tracks custom events. Category and type are required; events with an empty
     * category or type are ignored. Label and value are optional.
     * @param category
     * @param type
     * @param label
     * @param value
     */
    public void trackEvent(String category, String type, String label, String value) {
        if (!TextUtils.isEmpty(category) && !TextUtils.isEmpty(type)) {
            JSONObject eventData = new JSONObject();
            try {
                eventData.put("category", category);
                eventData.put("type", type);
                eventData.put("label", label);
                eventData.put("value", value);
                trackEvent("custom_event", eventData);
            } catch (JSONException e) {
                Log.d(LOG_TAG, "Cannot create custom event json", e);
            }
        }
    }

    /**
     * Converts a JSONArray to a String-Array
     * @param jsonArray
     * @return
     * @throws JSONException
     */
    private String[] toArray(JSONArray jsonArray) throws JSONException {
        ArrayList<String> list = new ArrayList<String>();
        if (jsonArray != null) {
            int len = jsonArray.length();
            for (int i = 0; i < len; i++) {
                list.add(jsonArray.get(i).toString());
            }
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Track an event
     *
     * @param key
     *  the key for the event e.g. pageImpression
     * @param eventData
     *  the actual data
     */
    private void trackEvent(final String key, final JSONObject eventData) {
        // Events are dropped, not queued, when the tracker is stopped, paused, disabled or lacks
        // granted consent. The flags are read on the caller's thread, and the event is built later
        // on operationQueue.
        if (!started || !enabled || disabled) {
            Log.d(LOG_TAG, "Tracker not started. Ignoring event.");
        } else if (userConsent != UserConsent.Granted) {
            Log.d(LOG_TAG, "Tracking not granted. Ignoring event.");
        } else if (eventData != null) {
            operationQueue.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Clone the client info
                        JSONObject tempClientInfo = new JSONObject(clientInfo, toArray(clientInfo.names()));
                        if (currentLocation != null) {
                            JSONObject geoPosition = new JSONObject();
                            geoPosition.put("latitude", currentLocation.getLatitude());
                            geoPosition.put("longitude", currentLocation.getLongitude());
                            tempClientInfo.put("geo_position", geoPosition);
                        }
                        eventData.put("client_info", tempClientInfo);

                        JSONObject event = new JSONObject();
                        event.put("clientTm", time());
                        event.put("eventType", key);
                        event.put("eventVersion", EVENT_VERSION);
                        // The event payload is stored under its own eventType key, for example
                        // {"eventType":"screen_view","screen_view":{...}}.
                        event.put(key, eventData);
                        addEventData(event.toString());
                    } catch (JSONException e) {
                        Log.d(LOG_TAG, "Cannot create event json", e);
                    }
                }
            });
        }
    }

    /**
     * Flushes the current queue: pending events are moved to sending and transmitted.
     */
    public void flush() {
        if (started) {
            // Always add the send operation to the end of the queue - because there is only one thread
            operationQueue.submit(new Runnable() {
                @Override
                public void run() {
                    flushEvents(false);
                }
            });
        }
    }

    /**
     * Clears all pending events. Only has an effect while the tracker is stopped.
     * <strong>This operation will block; call from a background thread!</strong>
     */
    public synchronized void clearPendingEvents() {
        // Only runs while the tracker is stopped, because the executors could otherwise be writing
        // the same files at the same time.
        if (!started) {
            File[] files = getPendingPath().listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
            getPendingPath().delete();

            files = getSendingPath().listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
            getSendingPath().delete();
            if (pendingChunks != null) {
                pendingChunks.clear();
            }
        }
    }

    /**
     * The currently set value of the user consent.
     * @return
     */
    public UserConsent getUserConsent() {
        return userConsent;
    }

    /**
     * Sets the user consent. As soon as user consent is set to <code>UserConsent.Granted</code>
     * the tracker will start to record events and will continue until userConsent is set to
     * another value. Data already in the queue will be send out even if it was recorded
     * before the user granted permission to track.
     * @param userConsent
     */
    public void setUserConsent(UserConsent userConsent) {
        this.userConsent = userConsent;
        saveUserConsent();
    }

    /**
     * Sets the tracking enabled or disabled. When the tracking is paused/disabled, all events that will be
     * recorded will be dropped immediately and never transmitted to the server.
     * The queue itself will not be altered in any way, already queued events will still be transmitted.
     * If stopTracker() is called while the tracker is paused, this also has no effect on the queue.
     * @param enabled
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns if the tracker is enabled. This does not guarantee that the tracker is currently
     * enabled as another thread may disable it at any time.
     * @see #setEnabled
     * @return
     */
    public boolean isEnabled() {
        return enabled;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    /**
     * Enables automatic tracking of Activities when running on Android 4+ devices.
     * The tracker must be started with startTracker beforehand.
     *
     * @param application
     */
    public void enableAutoActivityReports(Application application) {
        // Has no effect below API 14. Once enabled, the manual trackActivity and trackApplication
        // calls are ignored, and this cannot be undone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            autoActivityReportEnabled = true;

            Application.ActivityLifecycleCallbacks listener = new Application.ActivityLifecycleCallbacks() {
                private int activitiesStarted = 0;

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                // The counter goes up on start and down on stop, so application_begin fires when
                // the first activity becomes visible. application_end fires when the count returns
                // to 0, after that activity's activity_stop, and is then followed by a flush.
                @Override
                public void onActivityStarted(Activity activity) {
                    if (activitiesStarted == 0) {
                        trackApplicationLifecycle(true);
                    }
                    activitiesStarted++;
                    trackActivityLifecycle(activity, true);
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    activitiesStarted--;
                    trackActivityLifecycle(activity, false);
                    if (activitiesStarted == 0) {
                        trackApplicationLifecycle(false);
                        // Flush, because we are shutting down...
                        flush();
                    }
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                }
            };
            application.registerActivityLifecycleCallbacks(listener);
        }
    }

    /**
     * Enable location tracking. Criteria, minTime and minDistance are the parameters that
     * will be passed to the location manager.
     * @param criteria
     * @param minTime
     * @param minDistance
     */
    public void enableLocationTracking(Criteria criteria, long minTime, float minDistance) {
        // Stops the previous client so that two clients never report locations at the same time.
        if (locationClient != null) {
            locationClient.stop();
        }
        locationClient = new LocationClient(context, criteria, minTime, minDistance, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        currentLocation = location;
    }

    /**
     * Updates the current location. If location tracking is enabled, the stored location data
     * will be overwritten when the LocationListener receives an on location changed event.
     * Calling this method after location changed was called in the LocationListener will
     * result in the data being overwritten. If tracked events come in before the location
     * data is available from the LocationListener, they will be assigned the location that
     * was set at the time the events are created.
     * @param location
     */
    public void updateCurrentLocation(Location location) {
        currentLocation = location;
    }

    /**
     * <strong>Setup should be called on an asynchronous thread.</strong>
     */
    private void setupTracker() {
        File pendingPath = getPendingPath();
        if (pendingPath.exists() || pendingPath.mkdirs()) {
            pendingChunks = getChunksInPath(pendingPath);

            // Delete surplus chunks, oldest first
            while (pendingChunks.size() > MAX_CHUNK_COUNT) {
                if (!deleteChunk(pendingChunks.getFirst())) {
                    return;
                } else {
                    pendingChunks.removeFirst();
                }
            }

            // Get line count of last chunk
            if (pendingChunks.size() > 0) {
                lineCountInLastChunk = getLineCountOfChunk(pendingChunks.getLast());
                // An unreadable last chunk is deleted and setup starts over, so the directory is
                // listed again. If that deletion fails, the same file is found again.
                if (lineCountInLastChunk < 0) {
                    // Something is wrong with that file, so skip it
                    deleteChunk(pendingChunks.getLast());
                    setupTracker();
                    return;
                }
            } else {
                lineCountInLastChunk = 0;
            }

            Log.d(LOG_TAG, "tracker started");

            // Force a directory upload the next time it's possible
            flush();

            // Always wait for the normal upload interval after startTracker
            scheduleSendChunksAfter(sendDelay, true);
        }
    }

    /**
     * <strong>Should be called on an asynchronous thread.</strong>
     *
     * @param line
     */
    private void addEventData(String line) {
        // Take care of the count of chunks
        if (lineCountInLastChunk >= MAX_CHUNK_LINES || pendingChunks.size() == 0) {
            createNextPendingChunk();
        }

        // Add the line to the file
        try {
            FileOutputStream os = new FileOutputStream(pendingChunks.getLast(), true);
            try {
                // Event JSON from JSONObject.toString contains no raw newlines, so each event
                // normally takes exactly one line. The line count in getLineCountOfChunk and the
                // line split in sendChunk both rely on one event per line.
                byte[] encodedLine = encodeUTF8(line.replaceAll("\n", "\\\n"));
                os.write(encodedLine);
                os.write(encodeUTF8("\n"));
            } finally {
                os.close();
            }
            lineCountInLastChunk++;
        } catch (IOException e) {
            Log.d(LOG_TAG, "addEventData: " + e.getMessage(), e);
        }
    }

    /**
     * Immediately flushes all pending events.
     * <strong>If repeat is set, another flush is scheduled after each transfer.</strong>
     *
     * @param repeat
     */
    private void flushEvents(final boolean repeat) {
        if (movePendingToSending()) {
            sendingQueue.submit(new Runnable() {
                @Override
                public void run() {
                    sendChunks(repeat);
                }
            });
        } else if (repeat) {
            // Nothing to send yet: check again after the interval
            scheduleSendChunksAfter(sendDelay, true);
        }
    }

    private void sendChunks(boolean repeat) {
        File sendingPath = getSendingPath();
        LinkedList<File> sendingChunks = getChunksInPath(sendingPath);

        // Send all chunks that were moved to sending
        boolean success = true;
        while (sendingChunks.size() > 0) {
            File chunk = sendingChunks.getFirst();
            Log.d(LOG_TAG, "sendChunks: sending " + chunk);
            success = sendChunk(chunk);
            if (!success) {
                // Sending failed: wait and try again later
                Log.d(LOG_TAG, "sendChunks: attempt failed");
                // attempts is only reset after a successful chunk. After more than MAX_ATTEMPTS
                // failures in a row the loop breaks, and every chunk still in sending is deleted
                // below without being delivered.
                attempts++;
                if (attempts > MAX_ATTEMPTS) {
                    Log.w(LOG_TAG, "sendChunks: reached maximum number of attempts. aborting...");
                    break;
                }
                if (errorDelay < MAX_ERROR_DELAY) {
                    // errorDelay is an int, so the compound assignment truncates. Starting from 3
                    // the delays run 4, 6, 9, 13, 19 and so on. Growth stops at the first value at
                    // or above MAX_ERROR_DELAY (3600), which can overshoot it slightly.
                    errorDelay *= 1.5;
                }
                Log.d(LOG_TAG, "sendChunks: waiting " + errorDelay + " seconds before retrying");
                // Returning here leaves the failed chunk and the sending directory in place. The
                // retry goes through flushEvents, which finds the existing sending directory and
                // sends these same chunks again before any newer pending ones.
                scheduleSendChunksAfter(errorDelay, repeat);
                return;
            } else {
                // Remove the chunk from the queue
                Log.d(LOG_TAG, "sendChunks: deleting " + chunk);
                if (!deleteChunk(chunk)) {
                    // TODO : error handling
                    Log.e(LOG_TAG, "sendChunks: unable to delete " + chunk);
                }
                sendingChunks.removeFirst();
                // Reset the attempt counter
                attempts = 0;
                errorDelay = MIN_ERROR_DELAY;
            }
        }

        // Delete all chunks that failed delivery
        for (File chunk : sendingChunks) {
            boolean deleted = deleteChunk(chunk);
            if (!deleted) {
                // TODO : error handling
                Log.e(LOG_TAG, "sendChunks: unable to delete " + chunk);
            }
        }
        boolean deleted = sendingPath.delete();
        // TODO : error handling
        if (!deleted) {
            Log.e(LOG_TAG, "sendChunks: unable to delete " + sendingPath);
        }

        // Check again for pending events after the delay
        if (repeat) {
            // A repeating cycle checks pending again after the data transfer interval.
            scheduleSendChunksAfter(sendDelay, true);
        }
    }

    private String createSignature(String data) {
        String signatureString = "";
        // Without a shared secret, or if the key cannot be set up, the signature is an empty
        // string and the request is still sent.
        if (!TextUtils.isEmpty(sharedSecret)) {
            try {
                final SecretKeySpec key = new SecretKeySpec(sharedSecret.getBytes(), "HmacSHA1");
                final Mac mac = Mac.getInstance("HmacSHA1");
                mac.init(key);

                signatureString = toHexString(mac.doFinal(encodeUTF8(data)));
            } catch (final Exception e) {
                Log.w(LOG_TAG, "Could not init singing key. Request will not be signed!");
            }
        }
        return signatureString;
    }

    /**
     * Sends the chunk via HTTP POST
     *
     * @param chunk
     *  the chunk (file) to sent to the server
     * @return
     *  true if the chunk is done with (server responded with 200, 400, 403 or 410, or the tracker is disabled)
     *  false if it should be sent again
     */
    private boolean sendChunk(File chunk) {
        // If events were disabled, we still return true to drain the queue
        if (disabled) {
            return true;
        }

        BufferedReader br = null;
        StringBuilder strb = new StringBuilder();
        strb.append("[");
        try {
            br = new BufferedReader(new FileReader(chunk));
            String line;
            while ((line = br.readLine()) != null) {
                // A length above 1 means at least one line has already followed the opening
                // bracket. Each stored line is one event JSON object, so the joined text is a JSON
                // array, for example [{..},{..}].
                if (strb.length() > 1) {
                    strb.append(",");
                }
                strb.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ignored) {
                }
            }
        }
        strb.append("]");

        Log.d(LOG_TAG, strb.toString());

        // The boundary is the current time in milliseconds in hex. It has to differ from any text
        // in the parts, which this code assumes rather than checks.
        String boundary = Long.toHexString(System.currentTimeMillis());

        // The signature covers the app code, the user id and the exact JSON array text sent in the
        // events part, in that order. Changing how strb is built also changes the signature.
        String signature = createSignature(et + uniqueId + strb);

        try {
            final URL tempUrl = new URL(url);
            Log.d(LOG_TAG, "sendChunk: POST " + tempUrl);
            HttpURLConnection connection = (HttpURLConnection) tempUrl.openConnection();
            connection.setConnectTimeout(60 * 1000);
            connection.setDoOutput(true);
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            PrintWriter writer = null;
            try {
                OutputStream output = connection.getOutputStream();
                writer = new PrintWriter(new OutputStreamWriter(output, "UTF-8"), true);
                appendParamToMultiPart(writer, boundary, "et", et, null);
                appendParamToMultiPart(writer, boundary, "user_id", uniqueId, null);
                appendParamToMultiPart(writer, boundary, "signature", signature, null);
                appendParamToMultiPart(writer, boundary, "events", strb.toString(), "application/json");
                writer.append("--").append(boundary).append("--").append(CRLF);
            } finally {
                if (writer != null) {
                    writer.close();
                }
            }
            int responseCode = connection.getResponseCode();
            Log.d(LOG_TAG, "sendChunk: status " + responseCode);
            // 410 disables the tracker permanently through the preferences, while 403 disables it
            // only until the process restarts. Both count as done, so the queue drains: later
            // sendChunk calls return true without sending, and the chunks get deleted.
            switch (responseCode) {
                case HttpURLConnection.HTTP_GONE:
                    // The disabled flag is saved so the next process start also refuses to run.
                    disabled = true;
                    saveDisabled();
                    return true;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    disabled = true;
                    return true;
                // 200 and 400 both count as delivered, so the chunk is deleted and never retried.
                case HttpURLConnection.HTTP_OK: // Fall through
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    // Bad requests are dropped, not retried
                    return true;
                // Any other status, including redirects and 5xx, makes the caller retry with a
                // growing delay.
                default:
                    return false;
            }
        } catch (SocketException e) {
            // Only this exact message disables tracking, and only in memory. Any other socket
            // error is treated as a normal failure and retried.
            if ("Permission denied".equals(e.getMessage())) {
                // Network access denied, stop tracking
                disabled = true;
            }
            Log.d(LOG_TAG, "sendChunk: " + e.getMessage(), e);
        } catch (IOException e) {
            Log.d(LOG_TAG, "sendChunk: " + e.getMessage(), e);
        }
        return false;
    }

    private File getPendingPath() {
        return new File(context.getDir(PREFERENCES_NAME, Context.MODE_PRIVATE), "pending");
    }

    private File getSendingPath() {
        return new File(context.getDir(PREFERENCES_NAME, Context.MODE_PRIVATE), "sending");
    }

    private boolean deleteChunk(File file) {
        return file.delete();
    }

    /**
     * Creates a new chunk in pending
     */
    private boolean createNextPendingChunk() {
        // Clean up some room if needed
        while (pendingChunks.size() >= MAX_CHUNK_COUNT) {
            File temp = pendingChunks.getFirst();
            Log.d(LOG_TAG, "createNextPendingChunk: deleting surplus chunk " + temp);
            if (!deleteChunk(temp)) {
                // TODO : error handling
                Log.e(LOG_TAG, "createNextPendingChunk: deleting failed - panic");
                return false;
            }
            pendingChunks.removeFirst();
        }
        int chunkIndex = 0;
        if (pendingChunks.size() > 0) {
            // Chunk names are nine-digit zero-padded counters, for example 000000041 followed by
            // 000000042. The padding makes sorting by name match numeric order, and parseInt
            // assumes every file in pending has such a name.
            chunkIndex = Integer.parseInt(pendingChunks.getLast().getName()) + 1;
        }
        File temp = new File(getPendingPath(), String.format("%09d", chunkIndex));
        Log.d(LOG_TAG, "createNextPendingChunk: creating new chunk " + temp);
        try {
            if (!temp.createNewFile()) {
                Log.e(LOG_TAG, "createNextPendingChunk: creating failed - panic");
                return false;
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "createNextPendingChunk: creating failed - panic", e);
            return false;
        }
        pendingChunks.add(temp);
        lineCountInLastChunk = 0;
        return true;
    }

    /**
     * Moves the whole pending directory to sending in one rename, so that new events keep going
     * into a fresh pending directory while the old chunks are uploaded. If a sending directory
     * already exists from an earlier run or an unfinished upload, it returns true without
     * renaming, so those chunks are sent first and the current pending chunks wait for a later
     * flush. It returns false when there is nothing pending or sending, or when the rename or the
     * re-creation of pending fails.
     */
    private boolean movePendingToSending() {
        File sendingPath = getSendingPath();
        if (sendingPath.exists()) {
            Log.d(LOG_TAG, "movePendingToSending: existing sending folder, nothing to do");
            return true;
        }

        if (pendingChunks.size() == 0) {
            return false;
        }

        File pendingPath = getPendingPath();
        if (!pendingPath.renameTo(sendingPath)) {
            Log.e(LOG_TAG, "movePendingToSending: cannot rename " + pendingPath + " to " + sendingPath);
            return false;
        }
        // The rename took the pending directory away, so it has to be created again before
        // addEventData writes the next chunk into it.
        if (!pendingPath.mkdirs()) {
            Log.e(LOG_TAG, "movePendingToSending: cannot recreate " + pendingPath);
            return false;
        }
        // The in-memory list must match the now empty pending directory. The next addEventData
        // sees size 0 and starts a new chunk named 000000000.
        pendingChunks.clear();
        lineCountInLastChunk = 0;
        return true;
    }

    /**
     * Sorts by file name so the oldest chunk comes first. It returns an empty list if the
     * directory is missing or cannot be listed.
     */
    private LinkedList<File> getChunksInPath(File path) {
        File[] chunks = path.listFiles();
        if (chunks != null) {
            Arrays.sort(chunks, new Comparator<File>() {
                @Override
                public int compare(File file1, File file2) {
                    return file1.getName().compareTo(file2.getName());
                }
            });
        }
        return chunks != null ? new LinkedList<File>(Arrays.asList(chunks)) : new LinkedList<File>();
    }

    /**
     * Returns the number of lines in a chunk
     *
     * @param chunk
     * @return the number of lines or -1 on error
     */
    private int getLineCountOfChunk(File chunk) {
        int count = 0;
        try {
            InputStream is = new BufferedInputStream(new FileInputStream(chunk));
            try {
                int c = is.read();
                while (c != -1) {
                    if (c == '\n') {
                        count++;
                    }
                    c = is.read();
                }
            } finally {
                is.close();
            }
        } catch (IOException e) {
            Log.d(LOG_TAG, "getLineCountOfChunk: failed", e);
            count = -1;
        }
        return count;
    }

    /**
     * Both hops matter. The scheduler only waits, and the flush itself runs on operationQueue, so
     * it never touches pendingChunks at the same time as addEventData. Nothing is scheduled when
     * the tracker is disabled or the delay is 0 or less, so a sendDelay of 0 turns off timed
     * uploads and leaves only explicit flushes.
     */
    private void scheduleSendChunksAfter(long delay, final boolean repeat) {
        if (!disabled && delay > 0) {
            scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    operationQueue.submit(new Runnable() {
                        @Override
                        public void run() {
                            flushEvents(repeat);
                        }
                    });
                }
            }, delay, TimeUnit.SECONDS);
        }
    }

    /**
     * Writes userConsent to shared preferences
     */
    private void saveUserConsent() {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        prefs.putString(USER_CONSENT_KEY, userConsent.name());
        prefs.commit();
    }

    /**
     * Writes disabled to shared preferences.
     */
    private void saveDisabled() {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        prefs.putBoolean(DISABLED_KEY, disabled);
        prefs.commit();
    }
}
