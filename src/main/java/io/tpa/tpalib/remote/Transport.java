package io.tpa.tpalib.remote;

import android.util.Log;

import io.tpa.tpalib.TpaConfig;
import io.tpa.tpalib.crash.CONSTANTS;
import io.tpa.tpalib.crash.InstallationId;
import io.tpa.tpalib.protocol.ProtoMessages;
import io.tpa.tpalib.protocol.wire.CodedOutput;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends payloads to the report server (TpaConfig.getUrl()), one LogPayload per POST, in the
 * protocol buffers wire format. Payloads wait in a queue until a flush; those the server did not
 * take stay queued for the next one.
 */
public class Transport {

    private static final List<ProtoMessages.LogPayload> queue = new ArrayList<ProtoMessages.LogPayload>();

    /** One sender thread keeps the payloads in order and the network off the caller's thread. */
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();

    /** A payload stamped with the sender: the installation id and the locale. */
    public static ProtoMessages.LogPayload newPayload() {
        ProtoMessages.LogPayload payload = new ProtoMessages.LogPayload();
        payload.userId = InstallationId.getInstallationId();
        payload.locale = Locale.getDefault().toString();
        return payload;
    }

    /** Queues the payload; with now set, flushes the queue at once. */
    public static void send(ProtoMessages.LogPayload payload, boolean now) {
        synchronized (queue) {
            queue.add(payload);
        }
        if (now) {
            flush();
        }
    }

    /** Sends the queued payloads on the sender thread; stops at the first one that fails. */
    public static void flush() {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    ProtoMessages.LogPayload payload;
                    synchronized (queue) {
                        if (queue.isEmpty()) {
                            return;
                        }
                        payload = queue.get(0);
                    }
                    try {
                        post(payload);
                    } catch (IOException e) {
                        if (TpaConfig.isVerbose())
                            Log.d(CONSTANTS.LOG_TAG, "Send failed, kept for the next flush", e);
                        return;
                    }
                    synchronized (queue) {
                        queue.remove(payload);
                    }
                }
            }
        });
    }

    private static void post(ProtoMessages.LogPayload payload) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        payload.writeTo(new CodedOutput(body));

        HttpURLConnection connection = (HttpURLConnection) new URL(TpaConfig.getUrl()).openConnection();
        try {
            int timeout = TpaConfig.getTimeoutSeconds() * 1000;
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-protobuf");
            connection.setFixedLengthStreamingMode(body.size());
            OutputStream out = connection.getOutputStream();
            body.writeTo(out);
            out.close();
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("Report server answered " + code);
            }
        } finally {
            connection.disconnect();
        }
    }
}
