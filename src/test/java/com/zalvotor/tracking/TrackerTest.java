/*
 * Robolectric tests of how the Tracker records events, read back from its chunk files through
 * TrackerFiles. Each test starts from one started tracker with granted consent, makes its calls,
 * then tracks a marker screen view. eventsUpTo waits for that marker and returns the events
 * written before it, which types reduces to short strings so whole sequences can be compared.
 */
package com.zalvotor.tracking;

import android.app.Activity;
import android.app.Application;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static com.zalvotor.tracking.TrackerFiles.freePort;
import static com.zalvotor.tracking.TrackerFiles.pendingDir;
import static com.zalvotor.tracking.TrackerFiles.pendingEvents;
import static com.zalvotor.tracking.TrackerFiles.sendingDir;
import static com.zalvotor.tracking.TrackerFiles.events;
import static com.zalvotor.tracking.TrackerFiles.eventsUpTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    /**
     * Gives the lifecycle events a tracking name: the expected lists show Named for this activity,
     * while a plain Activity appears under its class name, android.app.Activity.
     */
    public static class NamedActivity extends Activity implements TrackingActivity {
        @Override
        public String getTrackingName() {
            return "Named";
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private Tracker tracker;

    @Before
    public void startTracker() throws Exception {
        // Uploads fail, so the events stay in the tracker's chunks to be read
        System.setProperty("com.zalvotor.serverurl", "http://localhost:" + freePort());
        tracker = new Tracker(app);
        // Consent is granted before the start, as events are only recorded while it is Granted;
        // tests that need other consent change it afterwards.
        tracker.setUserConsent(UserConsent.Granted);
        tracker.startTracker("app-code", "secret");
    }

    @After
    public void stopTracker() {
        tracker.stopTracker();
    }

    /**
     * Lifecycle events become their payload type and activity_name joined by a space, e.g.
     * "activity_start Named"; optString gives "" when the name is absent, hence "application_begin
     * " with a trailing space. Other events become their eventType alone.
     */
    private static List<String> types(List<JSONObject> events) throws Exception {
        List<String> types = new ArrayList<>();
        for (JSONObject event : events) {
            String type = event.getString("eventType");
            JSONObject payload = event.getJSONObject(type);
            types.add(type.equals("lifecycle") ? payload.getString("type") + " " + payload.optString("activity_name") : type);
        }
        return types;
    }

    @Test
    public void consentIsKeptAndEventsNeedGrantedConsentAStartedAndEnabledTracker() throws Exception {
        tracker.setUserConsent(UserConsent.Denied);
        // A fresh Tracker reads Denied, so the consent outlives the instance that set it.
        assertEquals(UserConsent.Denied, new Tracker(app).getUserConsent());
        tracker.trackScreenView("denied");

        tracker.setUserConsent(UserConsent.Granted);
        tracker.setEnabled(false);
        tracker.trackScreenView("paused");
        tracker.setEnabled(true);

        // A Tracker that was never started must not record this view either.
        new Tracker(app).trackScreenView("not started");

        tracker.trackScreenView("granted");
        // Zero events before the marker means the denied, paused and not started views were all
        // dropped, while the marker itself was written.
        assertEquals(0, eventsUpTo(app, "granted").size());
    }

    @Test
    public void eachTrackCallWritesOneEventWithItsPayloadAndClientInfo() throws Exception {
        // Fifteen calls precede the marker, and five carry an empty or null argument: this one,
        // the null order, the empty url, the null push name and the custom event with an empty
        // action. None of these five appears among the ten expected types.
        tracker.trackScreenView("");
        tracker.trackSessionStart();
        tracker.trackSessionStop();
        tracker.trackOrder(new JSONObject().put("order_id", "17393").put("order_value", "17.45"));
        tracker.trackOrder(null);
        tracker.trackLinkCalled("help", "https://example.org/help", "menu");
        tracker.trackLinkCalled("help", "", "menu");
        tracker.trackPushMessageClicked("news");
        tracker.trackPushMessageClicked(null);
        tracker.trackEvent("video", "play", "intro", "12");
        tracker.trackEvent("video", "");
        tracker.trackActivityStart(Robolectric.buildActivity(NamedActivity.class).get());
        tracker.trackActivityStop(Robolectric.buildActivity(Activity.class).get());
        tracker.trackApplicationBegin();
        tracker.trackApplicationEnd();
        tracker.trackScreenView("last");

        List<JSONObject> events = eventsUpTo(app, "last");
        assertEquals(List.of("session_start", "session_stop", "order", "link_called", "push_message_clicked",
                "custom_event", "activity_start Named", "activity_stop android.app.Activity",
                "application_begin ", "application_end "), types(events));

        // With the dropped calls taking no place, the order sits at index 2, then link 3, push 4
        // and custom 5.
        assertEquals("17.45", events.get(2).getJSONObject("order").getString("order_value"));
        JSONObject link = events.get(3).getJSONObject("link_called");
        assertEquals("help https://example.org/help menu",
                link.getString("name") + " " + link.getString("url") + " " + link.getString("referrer"));
        assertEquals("news", events.get(4).getJSONObject("push_message_clicked").getString("name"));
        JSONObject custom = events.get(5).getJSONObject("custom_event");
        assertEquals("video play intro 12", custom.getString("category") + " " + custom.getString("type")
                + " " + custom.getString("label") + " " + custom.getString("value"));
        // Each event keeps version 1 and its client_info inside the payload its eventType names;
        // with location tracking never enabled here, none has a geo_position.
        for (JSONObject event : events) {
            assertEquals(1, event.getInt("eventVersion"));
            JSONObject clientInfo = event.getJSONObject(event.getString("eventType")).getJSONObject("client_info");
            assertEquals("1.0", clientInfo.getString("lib_version"));
            assertEquals("TaschenDoc", clientInfo.getString("app_name"));
            assertFalse(clientInfo.has("geo_position"));
        }
    }

    @Test
    public void locationFromTheLocationManagerOrTheCallerGoesIntoClientInfo() throws Exception {
        Location lastFix = new Location(LocationManager.GPS_PROVIDER);
        lastFix.setLatitude(52.5);
        lastFix.setLongitude(13.4);
        // The shadow LocationManager holds this GPS fix as the last known location before location
        // tracking is enabled, so the first view can find it.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, lastFix);
        tracker.enableLocationTracking(new Criteria(), 1000, 10);
        tracker.trackScreenView("fix");
        // Waiting until fix is written keeps the caller's location below from reaching the first
        // event.
        eventsUpTo(app, "fix");

        Location given = new Location("caller");
        given.setLatitude(48.1);
        given.setLongitude(11.6);
        tracker.updateCurrentLocation(given);
        tracker.trackScreenView("given");
        eventsUpTo(app, "given");

        // Only the two views were tracked, so they are events 0 and 1; delta 0 demands the exact
        // stored doubles.
        List<JSONObject> events = events(app);
        JSONObject fix = events.get(0).getJSONObject("screen_view").getJSONObject("client_info").getJSONObject("geo_position");
        assertEquals(52.5, fix.getDouble("latitude"), 0);
        assertEquals(13.4, fix.getDouble("longitude"), 0);
        JSONObject moved = events.get(1).getJSONObject("screen_view").getJSONObject("client_info").getJSONObject("geo_position");
        assertEquals(48.1, moved.getDouble("latitude"), 0);
        assertEquals(11.6, moved.getDouble("longitude"), 0);
    }

    @Test
    public void autoActivityReportsTrackTheSessionAndFlushItWhenTheLastActivityStops() throws Exception {
        // After this, activity starts and stops are expected to be reported without any explicit
        // track calls.
        tracker.enableAutoActivityReports(app);
        ActivityController<NamedActivity> first = Robolectric.buildActivity(NamedActivity.class).create().start();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create().start();
        first.stop();
        second.stop();
        // These manual calls come after the session ended, and the expected list holds nothing
        // from them, so with auto reports on they add no events.
        tracker.trackActivityStart(first.get());
        tracker.trackApplicationBegin();
        tracker.trackScreenView("after");

        // application_begin precedes the first activity_start, and the starts and stops keep the
        // order in which the controllers ran them.
        assertEquals(List.of("application_begin ", "activity_start Named", "activity_start android.app.Activity",
                "activity_stop Named", "activity_stop android.app.Activity", "application_end "),
                types(eventsUpTo(app, "after")));
        // The flush took the whole session to sending; only the later screen view is pending
        assertEquals(1, pendingEvents(app).size());
    }

    @Test
    public void clearPendingEventsOnlyWhileStopped() throws Exception {
        tracker.trackScreenView("kept");
        eventsUpTo(app, "kept");

        tracker.clearPendingEvents();
        // While the tracker runs, the clear leaves the one written event in place.
        assertEquals(1, events(app).size());

        tracker.stopTracker();
        tracker.clearPendingEvents();
        // Once the tracker is stopped, the clear removes the pending and sending dirs themselves,
        // not just their files.
        assertFalse(pendingDir(app).exists() || sendingDir(app).exists());
    }
}
