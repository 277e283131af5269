package com.zalvotor.tracking;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;

/** Reads the event lines that a Tracker keeps in the app's private dir, and waits for conditions. */
public final class TrackerFiles {

    private TrackerFiles() {
    }

    public static File pendingDir(Context context) {
        // Must be the dir the Tracker writes its chunks to, since the tests read the chunk files
        // directly.
        return new File(context.getDir("com.zalvotor.tracking", Context.MODE_PRIVATE), "pending");
    }

    static File sendingDir(Context context) {
        return new File(context.getDir("com.zalvotor.tracking", Context.MODE_PRIVATE), "sending");
    }

    /** The events in the chunks that are being sent, then in the pending ones, oldest first. */
    static List<JSONObject> events(Context context) throws Exception {
        // Chunks in sending were taken from pending earlier, so their events are older and come
        // first.
        List<JSONObject> events = eventsIn(sendingDir(context));
        events.addAll(pendingEvents(context));
        return events;
    }

    static List<JSONObject> pendingEvents(Context context) throws Exception {
        return eventsIn(pendingDir(context));
    }

    private static List<JSONObject> eventsIn(File dir) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        // A dir that doesn't exist yet gives null here, which counts as no events.
        File[] chunks = dir.listFiles();
        if (chunks != null) {
            // Sorting by file name gives oldest first only while chunk names sort in the order
            // they were written. Each line of a chunk is one JSON event.
            Arrays.sort(chunks);
            for (File chunk : chunks) {
                for (String line : Files.readAllLines(chunk.toPath(), StandardCharsets.UTF_8)) {
                    events.add(new JSONObject(line));
                }
            }
        }
        return events;
    }

    /** The events before a screen view of marker, once that was tracked after them. */
    static List<JSONObject> eventsUpTo(Context context, String marker) throws Exception {
        await("the screen view " + marker, () -> marker.equals(lastScreenName(context)));
        List<JSONObject> events = events(context);
        // Drops the last event, the marker screen view itself.
        return events.subList(0, events.size() - 1);
    }

    private static String lastScreenName(Context context) {
        try {
            List<JSONObject> events = events(context);
            JSONObject screenView = events.isEmpty() ? null : events.get(events.size() - 1).optJSONObject("screen_view");
            return screenView == null ? null : screenView.getString("screen_name");
        } catch (Exception e) {
            return null; // a line still being written
        }
    }

    /** A port on this machine that nothing listens on, for now. */
    static int freePort() throws IOException {
        // Port 0 lets the system pick a port. The socket closes on return, so another process may
        // take the port before a test uses it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Checks every 20 ms and fails after 15 seconds. fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
