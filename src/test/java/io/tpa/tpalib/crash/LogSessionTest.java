package io.tpa.tpalib.crash;

import android.os.Build;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

import io.tpa.tpalib.TpaTestSupport;
import standin.ReportServer;
import uk.co.alverix.lys.activities.LandingActivity;

import static org.junit.Assert.assertEquals;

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
        ReportServer.Message batch = payload.message(2);
        assertEquals(InstallationId.getInstallationId(), batch.string(1));
        assertEquals(InstallationId.getInstallationId(), payload.string(5));
        ReportServer.Message model = batch.messages(3).get(1);
        assertEquals("model", model.string(1));
        assertEquals(Build.MODEL, model.string(2));

        landing.pause().stop();
        assertEquals(InstallationId.getInstallationId(), TpaTestSupport.awaitPayload(server, 3).string(5));
    }
}
