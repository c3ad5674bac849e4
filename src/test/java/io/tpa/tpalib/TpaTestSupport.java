package io.tpa.tpalib;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import io.tpa.tpalib.crash.CrashManager;
import io.tpa.tpalib.crash.LogManager;
import io.tpa.tpalib.feedback.ScreenshotCapture;
import io.tpa.tpalib.lifecycle.AppLifecycle;
import io.tpa.tpalib.remote.Transport;
import standin.ReportServer;
import uk.co.alverix.lys.R;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a new process would, with the report server stand-in listening where the
 * app's crash_report_url setting points. Tests using it run with @LazyApplication(ON), so the
 * library's run-once state, left by earlier tests in this JVM, is cleared before the
 * Application (and so LYSApplication.onCreate) is created. That includes the JVM's default
 * uncaught exception handler, which may still hold the handlers of other Robolectric sandboxes,
 * and the payloads and log lines that earlier tests left unsent.
 */
public final class TpaTestSupport {

    public static ReportServer startAppAndServer() throws Exception {
        ReflectionHelpers.setStaticField(CrashManager.class, "initialized", false);
        ReflectionHelpers.setStaticField(ScreenshotCapture.class, "started", false);
        ReflectionHelpers.setStaticField(AppLifecycle.class, "instance", null);
        Thread.setDefaultUncaughtExceptionHandler(null);
        ((List<?>) ReflectionHelpers.getStaticField(Transport.class, "queue")).clear();
        ((List<?>) ReflectionHelpers.getStaticField(LogManager.class, "pendingEntries")).clear();
        Application app = RuntimeEnvironment.getApplication();
        ReportServer server = new ReportServer(Uri.parse(app.getString(R.string.crash_report_url)).getPort());
        server.start();
        return server;
    }

    /** The next payload holding the field, running the main looper while waiting for it. */
    public static ReportServer.Message awaitPayload(ReportServer server, int field) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ReportServer.Message payload = server.take(100);
            if (payload != null && payload.has(field)) {
                return payload;
            }
        }
        fail("No payload with field " + field + " reached the report server");
        return null;
    }
}
