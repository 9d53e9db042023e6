/*
 * Drives the splash screen under Robolectric in two cases. In the first, the config page is served
 * by the local VinServer: the background task must load the service URLs so that a later VIN check
 * decodes through them, and the screen then starts MainActivity and finishes. In the second, the
 * config URL points at a port where nothing listens: the splash must show the internet error
 * dialog with a Retry button, and still go on to MainActivity once the dialog's negative button is
 * pressed.
 */
package com.teldarix.vinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Test
    public void readsTheUrlListThenOpensTheMainScreen() throws Exception {
        TestSupport.install();
        // setup() runs create, start and resume, which is when the splash starts its background
        // task; the test then reads that task from the activity's asyncTask field.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

        AsyncTask<?, ?, ?> task = splash.asyncTask;
        // Polls until the task is done, idling the main looper between checks and failing after 30
        // seconds; no dialog afterwards means the URL list was read.
        TestSupport.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        // The check now asks the stand-in's decoder, whose address came from the URL list.
        assertEquals(0, VinDataHandler.vinCheck(splash, TestSupport.HONDA));
        // The model value read by the check; the server's data maps this VIN's first eight
        // characters to Accord.
        assertEquals("Accord", VinDataHandler.vinArrayNHTSA[VinDataHandler.ID_MODEL][1]);

        // Moves the paused main looper 1.5 seconds on, so any work the splash posted with a delay
        // up to then runs; that is where the start of MainActivity is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void unreachableConfigPageOffersRetryAndGoesOnWhenIgnored() throws Exception {
        int closedPort;
        // Binding port 0 gives a free port, and closing the socket at once leaves nothing
        // listening there, so the config request cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        TestSupport.install("http://127.0.0.1:" + closedPort + "/weburls");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.error_internet), shadowOf(dialog).getMessage().toString());
        assertEquals("Retry", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());

        // Pressing the negative button instead of Retry must let the splash carry on after the
        // same 1.5-second wait.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
