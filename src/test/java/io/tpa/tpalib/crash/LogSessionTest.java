/*
 * Checks the log session the library runs alongside the app: while LandingActivity is in the
 * foreground a batch payload with the installation id and device properties is sent, and going to
 * the background sends a heartbeat. Lines logged through AppLogger reach the server as separate
 * entry payloads, in order, until the level is set to NONE. Each test starts from a fresh app and
 * server, and payloads are polled while the main looper is run.
 */
package io.tpa.tpalib.crash;

import android.os.Build;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

import io.tpa.tpalib.TpaTestSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.ReportServer;
import uk.co.alverix.lys.activities.LandingActivity;
import uk.co.alverix.lys.utils.AppLogger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LogSessionTest {

    private ReportServer server;

    @Before
    public void startApp() throws Exception {
        server = TpaTestSupport.startAppAndServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Foreground: the session batch with installation and device; background: the heartbeat. */
    @Test
    public void foregroundSendsBatchBackgroundSendsHeartbeat() throws Exception {
        ActivityController<LandingActivity> landing = Robolectric.buildActivity(LandingActivity.class).setup();

        ReportServer.Message payload = TpaTestSupport.awaitPayload(server, 2);
        // The batch is field 2; its field 1 and the payload's own field 5 both carry the
        // installation id.
        ReportServer.Message batch = payload.message(2);
        assertEquals(InstallationId.getInstallationId(), batch.string(1));
        assertEquals(InstallationId.getInstallationId(), payload.string(5));
        // Relies on the order of the device properties: the second is the model, given as a name
        // and value pair.
        ReportServer.Message model = batch.messages(3).get(1);
        assertEquals("model", model.string(1));
        assertEquals(Build.MODEL, model.string(2));

        // Stopping the only activity puts the app in the background, which sends the heartbeat as
        // field 3.
        landing.pause().stop();
        assertEquals(InstallationId.getInstallationId(), TpaTestSupport.awaitPayload(server, 3).string(5));
    }

    /**
     * The app's log lines, from before and during the session, arrive as its entries, with their
     * level, text and tag; under NONE none is sent.
     */
    @Test
    public void appLogLinesReachTheSessionUnlessNone() throws Exception {
        // Logged before any activity exists, yet expected first among the session's entries, so
        // lines are held until the session can send them.
        AppLogger.logDebug("Before", "one");
        ActivityController<LandingActivity> landing = Robolectric.buildActivity(LandingActivity.class).setup();
        AppLogger.logInfo("During", "two");
        AppLogger.logWarning("During", "three");
        AppLogger.logError("During", "four");
        landing.pause().stop();
        assertEquals(Arrays.asList("DEBUG one Before", "INFO two During", "WARNING three During", "ERROR four During"),
                entriesUntilHeartbeat());

        // Turns entries off for the rest of this test; the next activity starts a new session
        // whose heartbeat still arrives.
        LogManager.setLogging("NONE");
        landing = Robolectric.buildActivity(LandingActivity.class).setup();
        AppLogger.logError("During", "five");
        landing.pause().stop();
        assertEquals(Collections.emptyList(), entriesUntilHeartbeat());
    }

    /** The test's own entries (tags Before and During) sent before the next heartbeat */
    private List<String> entriesUntilHeartbeat() throws Exception {
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ReportServer.Message payload = server.take(100);
            if (payload != null && payload.has(3)) {
                return entries;
            }
            ReportServer.Message entry = payload != null && payload.has(4) ? payload.message(4) : null;
            // Only the test's own tags are kept, so lines the app or the library log themselves do
            // not upset the comparison.
            if (entry != null && entry.string(3).matches("Before|During")) {
                entries.add(entry.string(1) + " " + entry.string(2) + " " + entry.string(3));
            }
        }
        // Reached after 100 rounds of up to 100 ms each, about 10 s, with no heartbeat.
        throw new AssertionError("No heartbeat reached the report server");
    }
}
