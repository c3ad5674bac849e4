/*
 * Checks how the crash library handles an uncaught exception in each prompt mode, end to end
 * against the report server. Each test starts the app and a fresh server, throws on a background
 * thread so the library's default handler stores a trace, then builds LandingActivity, whose
 * resume makes the library send, offer or delete the stored trace. Payloads are read back from the
 * server, and the trace store is checked through CrashManager.
 */
package io.tpa.tpalib.crash;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import io.tpa.tpalib.CrashConfig;
import io.tpa.tpalib.TpaConfig;
import io.tpa.tpalib.TpaTestSupport;
import standin.ReportServer;
import uk.co.alverix.lys.R;
import uk.co.alverix.lys.activities.LandingActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CrashReportTest {

    private ReportServer server;

    @Before
    public void startApp() throws Exception {
        server = TpaTestSupport.startAppAndServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Silent mode (the app's): the trace of an uncaught exception reaches the server on the next resume. */
    @Test
    public void uncaughtExceptionIsSentOnNextResume() throws Exception {
        // join returns only after the handler has run on the crashing thread, so the trace is
        // already stored when the count is checked.
        crash("sensor went away");
        assertEquals(1, CrashManager.getStackTraces().length);

        Robolectric.buildActivity(LandingActivity.class).setup();

        // The report is field 7 of the payload; its field 1 is the installation id and the first
        // entry of its field 4 carries the trace text in field 2.
        ReportServer.Message report = TpaTestSupport.awaitPayload(server, 7).message(7);
        assertEquals(InstallationId.getInstallationId(), report.string(1));
        String trace = report.messages(4).get(0).string(2);
        assertTrue(trace, trace.contains("IllegalStateException: sensor went away"));
        // The throwing Runnable is an anonymous class of this test, CrashReportTest$1, so the
        // class name shows in the trace.
        assertTrue(trace, trace.contains(CrashReportTest.class.getName()));
        assertEquals(0, CrashManager.getStackTraces().length);
    }

    /** Ask mode: the dialog's positive button sends the trace, the negative one deletes it. */
    @Test
    public void askDialogSendsOrDeletes() throws Exception {
        // Set after the app's own TpaConfig.init in onCreate, so it replaces the app's mode for
        // this test.
        setPromptMode(CrashPromptMode.ALWAYS_ASK);
        crash("first");
        ActivityController<LandingActivity> landing = Robolectric.buildActivity(LandingActivity.class).setup();

        AlertDialog dialog = awaitDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.crash_dialog_title),
                shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String trace = TpaTestSupport.awaitPayload(server, 7).message(7).messages(4).get(0).string(2);
        assertTrue(trace, trace.contains("IllegalStateException: first"));

        crash("second");
        // Without the reset, awaitDialog would return the first, already answered dialog at once.
        ShadowAlertDialog.reset();
        // Pausing and resuming the same activity makes the library check for stored traces again.
        landing.pause().resume();
        awaitDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertDeletedNotSent();
    }

    /** Disabled mode: pending traces are deleted on resume, never sent. */
    @Test
    public void disabledModeDeletesTraces() throws Exception {
        setPromptMode(CrashPromptMode.DISABLED);
        crash("never sent");
        Robolectric.buildActivity(LandingActivity.class).setup();
        assertDeletedNotSent();
    }

    /**
     * Keeps the app's report URL, so payloads still reach this test's server.
     */
    private static void setPromptMode(CrashPromptMode mode) {
        String url = RuntimeEnvironment.getApplication().getString(R.string.crash_report_url);
        TpaConfig.init(RuntimeEnvironment.getApplication(), new CrashConfig.Builder(url, null).setPromptMode(mode).build());
    }

    private void assertDeletedNotSent() throws InterruptedException {
        // Waits up to 100 × 50 ms, about 5 s, for the deletion in the background.
        for (int i = 0; i < 100 && CrashManager.hasStackTraces(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(0, CrashManager.getStackTraces().length);
        ReportServer.Message payload;
        // Drains the server until 500 ms pass with no payload; other payloads, such as log session
        // ones, are allowed, and only a crash report fails the test.
        while ((payload = server.take(500)) != null) {
            assertTrue("a deleted trace was sent", !payload.has(7));
        }
    }

    private static void crash(final String message) throws InterruptedException {
        // Throwing on a new thread leaves the test thread running and hands the exception to the
        // JVM's default handler, where the library records it.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException(message);
            }
        });
        thread.start();
        thread.join();
    }

    /** The check for traces runs in the background, the dialog then on the main thread. */
    private static AlertDialog awaitDialog() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowAlertDialog.getLatestAlertDialog() != null) {
                return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No crash dialog");
    }
}
