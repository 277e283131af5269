/*
 * Robolectric tests of MainActivity's Cordova plugin ZalvoTor, driven through Page, which makes
 * cordova.exec calls and returns the callbackFromNative JavaScript that answers each one. Before
 * each test a TrackingServer starts on a free port with the plugin's credentials and the app
 * launches against it. Afterwards the process-wide tracker is stopped and its static instance
 * cleared, so the next launch builds a fresh one. Answers are checked as whole strings or by
 * fragments such as the message.
 */
package de.evvetia.taschendoc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import com.zalvotor.tracking.Tracker;
import com.zalvotor.tracking.UserConsent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import stubs.TrackingServer;

import static com.zalvotor.tracking.TrackerFiles.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private TrackingServer server;
    private MainActivity activity;
    private Page page;

    @Before
    public void launch() throws Exception {
        // The app code and secret that the plugin starts its tracker with
        server = new TrackingServer(0, "YOUR_ACCOUNT_KEY", "YOUR_SHARED_SECRET");
        // Set before the activity is built, so the plugin's tracker sends its uploads to this
        // server.
        System.setProperty("com.zalvotor.serverurl", "http://localhost:" + server.port());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = new Page(activity);
    }

    @After
    public void stop() throws Exception {
        clearTracker();
        server.stop();
    }

    /** The tracker is a singleton for the process; the next start of the app makes a new one. */
    private void clearTracker() throws Exception {
        Tracker.getInstance(activity).stopTracker();
        // The private static instance field is set to null through reflection, since it can't be
        // reached otherwise.
        Field instance = Tracker.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void thePluginTracksScreenViewsThroughItsTracker() throws Exception {
        page.exec("updateUserConsent", "[\"true\"]");
        // The id is ZalvoTor2 because Page numbers its exec calls from 1, and the consent update
        // took the first.
        assertEquals("cordova.callbackFromNative('ZalvoTor2',true,1,[\"[ZalvoTor] Screen Home tracked.\"],false);",
                page.exec("trackScreenView", "[\"Home\"]"));

        // No flush is called, so the plugin's tracker delivers the view on its own.
        await("the screen view", () -> server.events.size() == 1);
        JSONObject event = new JSONObject(server.events.get(0));
        assertEquals("screen_view", event.getString("eventType"));
        assertEquals("Home", event.getJSONObject("screen_view").getString("screen_name"));
    }

    @Test
    public void onlyTheStringTrueGrantsConsent() throws Exception {
        assertTrue(page.exec("updateUserConsent", "[\"true\"]").contains("Updated user consent to: UserConsent.Granted"));
        assertTrue(page.exec("userDidAllowTracking", "[]").contains(",true,1,[true],"));

        // Upper-case TRUE is not the string true and is expected to deny consent.
        assertTrue(page.exec("updateUserConsent", "[\"TRUE\"]").contains("Updated user consent to: UserConsent.Denied"));
        assertTrue(page.exec("userDidAllowTracking", "[]").contains(",true,1,[false],"));
    }

    private AlertDialog askForConsent() throws Exception {
        page.exec("askForUserConsent", "[\"May we count your visits?\", \"Allow\", \"Deny\"]");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void press(AlertDialog dialog, int which) {
        Button button = dialog.getButton(which);
        button.performClick();
        // Idling the main looper runs what the click posted to the UI thread before the next
        // check.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void askForUserConsentShowsADialogOnlyWhileConsentIsUnknown() throws Exception {
        AlertDialog dialog = askForConsent();
        assertTrue(dialog.isShowing());
        assertEquals("May we count your visits?", shadowOf(dialog).getMessage().toString());
        assertEquals("Allow", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Deny", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(page.exec("userDidAllowTracking", "[]").contains("[true]"));

        ShadowAlertDialog.reset();
        // With the recorded dialogs reset, null shows that no dialog opens once consent is
        // Granted.
        assertNull(askForConsent());

        // Setting consent back to Unknown makes the dialog appear again; its negative button then
        // denies.
        Tracker.getInstance(activity).setUserConsent(UserConsent.Unknown);
        press(askForConsent(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(UserConsent.Denied, Tracker.getInstance(activity).getUserConsent());
    }

    @Test
    public void anActionCalledRightAfterTheStartFindsTheTracker() throws Exception {
        clearTracker();
        // While this thread holds the class, no other thread can make the new tracker
        synchronized (Tracker.class) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // A new Page numbers its calls from 1 again; the action still answers, with false,
            // while the lock is held.
            assertEquals("cordova.callbackFromNative('ZalvoTor1',true,1,[false],false);",
                    new Page(activity).exec("userDidAllowTracking", "[]"));
        }
    }

    @Test
    public void anUnknownActionIsInvalid() throws Exception {
        // trackPageView is not an action the plugin handles, so the answer is an error carrying
        // Invalid action.
        assertEquals("cordova.callbackFromNative('ZalvoTor1',false,7,[\"Invalid action\"],false);",
                page.exec("trackPageView", "[\"Home\"]"));
    }
}
