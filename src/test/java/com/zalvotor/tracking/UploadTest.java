/*
 * Robolectric tests of the Tracker's uploads to a TrackingServer on localhost, which checks the
 * app code, signature and event syntax and records each answer's status and the events it
 * accepted. Uploads run off the test thread, so tests poll with await or sleep. A chunk being
 * uploaded sits in the sending dir, and awaitAnswer takes that dir's absence after an answer as
 * the end of the exchange. Every tracker made is stopped afterwards, together with the server.
 */
package com.zalvotor.tracking;

import android.app.Application;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.TrackingServer;

import static com.zalvotor.tracking.TrackerFiles.await;
import static com.zalvotor.tracking.TrackerFiles.freePort;
import static com.zalvotor.tracking.TrackerFiles.pendingDir;
import static com.zalvotor.tracking.TrackerFiles.pendingEvents;
import static com.zalvotor.tracking.TrackerFiles.sendingDir;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every tracker made, including the second one in goneDisablesTrackingForGood, so that
     * all of them are stopped.
     */
    private final List<Tracker> trackers = new ArrayList<>();
    private TrackingServer server;

    @After
    public void stop() {
        for (Tracker tracker : trackers) {
            tracker.stopTracker();
        }
        server.stop();
    }

    /**
     * Port 0 lets the system pick a free port, which port() reports; the server knows app code
     * app-code and secret secret.
     */
    private TrackingServer startServer(int port) throws Exception {
        server = new TrackingServer(port, "app-code", "secret");
        return server;
    }

    private Tracker startTracker(int port, String appCode, String secret, int interval) {
        System.setProperty("com.zalvotor.serverurl", "http://localhost:" + port);
        Tracker tracker = new Tracker(app);
        trackers.add(tracker);
        tracker.setUserConsent(UserConsent.Granted);
        tracker.startTracker(appCode, secret, interval);
        return tracker;
    }

    private List<String> screenNames() throws Exception {
        List<String> names = new ArrayList<>();
        for (String event : server.events) {
            names.add(new JSONObject(event).getJSONObject("screen_view").getString("screen_name"));
        }
        return names;
    }

    /** Waits until the server has answered once and the tracker is done with that chunk. */
    private void awaitAnswer(int status) throws Exception {
        await("an answer", () -> !server.answers.isEmpty() && !sendingDir(app).exists());
        // Exactly one answer so far, and with the expected status.
        assertEquals(List.of(status), server.answers);
    }

    @Test
    public void flushDeliversThePendingEventsInOrderSigned() throws Exception {
        startServer(0);
        Tracker tracker = startTracker(server.port(), "app-code", "secret", 60);
        tracker.trackScreenView("one");
        tracker.trackScreenView("two");
        tracker.flush();

        awaitAnswer(200);
        assertEquals(List.of("one", "two"), screenNames());
        // The pending dir still exists but holds no chunk after the delivery.
        assertEquals(0, pendingDir(app).list().length);
    }

    @Test
    public void badRequestDropsTheChunk() throws Exception {
        startServer(0);
        pendingDir(app).mkdirs();
        // The server answers 400 for a chunk with this unparsable line, and the tracker is
        // expected to drop the chunk rather than keep it pending.
        Files.write(new File(pendingDir(app), "000000000").toPath(), "{broken\n".getBytes(StandardCharsets.UTF_8));
        // The start flushes what an earlier run left pending
        startTracker(server.port(), "app-code", "secret", 60);

        awaitAnswer(400);
        assertEquals(0, pendingDir(app).list().length);
    }

    @Test
    public void forbiddenDisablesThisTracker() throws Exception {
        startServer(0);
        // The wrong secret makes the signature differ from the server's own, so it answers 403.
        Tracker tracker = startTracker(server.port(), "app-code", "another secret", 60);
        tracker.trackScreenView("signed wrong");
        tracker.flush();
        awaitAnswer(403);

        tracker.trackScreenView("dropped");
        // After the 403 the view is expected never to reach a chunk; the sleep gives it time to
        // appear if it were written.
        Thread.sleep(300);
        assertTrue(pendingEvents(app).isEmpty());
    }

    @Test
    public void goneDisablesTrackingForGood() throws Exception {
        startServer(0);
        Tracker tracker = startTracker(server.port(), "unknown app", "secret", 60);
        tracker.trackScreenView("unknown app");
        tracker.flush();
        awaitAnswer(410);
        // The 410 is expected to stop tracking beyond this tracker: a new one with the right app
        // code records nothing.
        tracker.stopTracker();

        Tracker restarted = startTracker(server.port(), "app-code", "secret", 60);
        restarted.trackScreenView("refused");
        Thread.sleep(300);
        assertTrue(pendingEvents(app).isEmpty());
    }

    @Test
    public void failedConnectionKeepsTheChunkForALaterRetry() throws Exception {
        int port = freePort();
        // Nothing listens on this port yet, so the first attempts fail and the chunk stays in the
        // sending dir.
        Tracker tracker = startTracker(port, "app-code", "secret", 60);
        tracker.trackScreenView("retried");
        tracker.flush();
        await("the chunk in sending", () -> sendingDir(app).exists());
        // Let the attempts already queued fail, so that only a timed retry can deliver
        Thread.sleep(500);

        // The server opens on the same port, so only an attempt made after this point can succeed.
        startServer(port);
        await("the retry", () -> !server.events.isEmpty());
        assertEquals(List.of("retried"), screenNames());
        await("the chunk's removal", () -> !sendingDir(app).exists());
    }

    @Test
    public void theTimerDeliversEventsEveryInterval() throws Exception {
        startServer(0);
        // An interval of 1 and no flush call, so only the timer sends; the second upload is
        // expected within 2500 ms of its view.
        Tracker tracker = startTracker(server.port(), "app-code", "secret", 1);
        // The first interval passes with nothing to send
        Thread.sleep(1500);

        tracker.trackScreenView("first");
        await("the first timed upload", () -> server.events.size() == 1);
        tracker.trackScreenView("second");
        long sent = System.currentTimeMillis();
        await("the second timed upload", () -> server.events.size() == 2);
        assertTrue("uploaded every interval", System.currentTimeMillis() - sent < 2500);
        assertEquals(List.of("first", "second"), screenNames());
    }
}
