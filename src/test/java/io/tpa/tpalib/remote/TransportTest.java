/*
 * Checks that Transport keeps payloads it could not deliver and sends them, in the order they were
 * queued, on a later flush. The server is stopped to make delivery fail, and then restarted on the
 * same port so the queued payloads still reach it.
 */
package io.tpa.tpalib.remote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import io.tpa.tpalib.TpaTestSupport;
import io.tpa.tpalib.protocol.ProtoMessages;
import standin.ReportServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TransportTest {

    /** A payload the server did not take stays queued and goes out, in order, on the next flush. */
    @Test
    public void unsentPayloadsWaitForTheNextFlush() throws Exception {
        ReportServer server = TpaTestSupport.startAppAndServer();
        int port = server.getPort();
        // The port is kept so the new server below listens where Transport already sends.
        server.stop();

        ProtoMessages.LogPayload first = Transport.newPayload();
        first.tag = new ProtoMessages.Tag();
        first.tag.name = "first";
        Transport.send(first, true);
        ProtoMessages.LogPayload second = Transport.newPayload();
        second.tag = new ProtoMessages.Tag();
        second.tag.name = "second";
        Transport.send(second, false);
        // Gives both sends time to be tried while nothing is listening on the port.
        Thread.sleep(500);

        server = new ReportServer(port);
        server.start();
        try {
            Transport.flush();
            // The two awaits must return in send order: "first" and then "second".
            assertEquals("first", TpaTestSupport.awaitPayload(server, 10).message(10).string(1));
            assertEquals("second", TpaTestSupport.awaitPayload(server, 10).message(10).string(1));
        } finally {
            server.stop();
        }
    }
}
