package de.evvetia.taschendoc;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example, not part of the test run: launches the app as the launcher would, then
 * does the page's part and prints what each call answers. The tracker sends to the server named by
 * the system property com.zalvotor.serverurl.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent starts MainActivity as the launcher would.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Page returns only after the plugin's tracker has started.
        Page page = new Page(Robolectric.buildActivity(MainActivity.class, launch).setup().get());

        // Only the exact string "true" grants consent.
        System.out.println("updateUserConsent [\"true\"]: " + page.exec("updateUserConsent", "[\"true\"]"));
        System.out.println("trackScreenView [\"Home\"]: " + page.exec("trackScreenView", "[\"Home\"]"));
        System.out.println("userDidAllowTracking []: " + page.exec("userDidAllowTracking", "[]"));
        // The tracker uploads on its own threads; give the upload time before the process ends
        Thread.sleep(2000);
    }
}
