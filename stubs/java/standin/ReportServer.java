/*
 * Listens on loopback and decodes each POST body from protocol buffers wire format into a Message
 * keyed by field number, then queues it for take. Other methods get 405, and a body that fails to
 * decode gets 400.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the tpalib report server, which receives crash reports, feedback and the log
 * session. Each POST body is one LogPayload in the protocol buffers wire format; the server
 * decodes it by field number and keeps it in memory. Listens on loopback only.
 *
 * Start: {@code java standin.ReportServer PORT} (the app's R.string.crash_report_url names it).
 */
public class ReportServer {

    /** A decoded message: the values of each field number, in the order they came. */
    public static class Message {
        private final Map<Integer, List<Object>> fields = new HashMap<>();

        static Message decode(byte[] data) {
            Message message = new Message();
            int[] pos = {0};
            while (pos[0] < data.length) {
                long tag = readVarint(data, pos);
                int field = (int) (tag >>> 3);
                Object value;
                switch ((int) (tag & 7)) {
                    case 0:
                        value = readVarint(data, pos);
                        break;
                    case 1:
                        long bits = 0;
                        for (int i = 0; i < 8; i++) {
                            bits |= (data[pos[0]++] & 0xFFL) << (8 * i);
                        }
                        value = bits;
                        break;
                    case 2:
                        int length = (int) readVarint(data, pos);
                        byte[] bytes = new byte[length];
                        System.arraycopy(data, pos[0], bytes, 0, length);
                        pos[0] += length;
                        value = bytes;
                        break;
                    // Wire type 5 (fixed 32-bit) is valid in protocol buffers but throws here, so
                    // such a body is answered with 400.
                    default:
                        throw new IllegalArgumentException("Wire type " + (tag & 7) + " of field " + field);
                }
                message.fields.computeIfAbsent(field, k -> new ArrayList<>()).add(value);
            }
            return message;
        }

        private static long readVarint(byte[] data, int[] pos) {
            long value = 0;
            for (int shift = 0; ; shift += 7) {
                byte b = data[pos[0]++];
                value |= (long) (b & 0x7F) << shift;
                if ((b & 0x80) == 0) {
                    return value;
                }
            }
        }

        public boolean has(int field) {
            return fields.containsKey(field);
        }

        public byte[] bytes(int field) {
            // A field that came more than once gives its first value here, whereas protocol
            // buffers decoders keep the last value of a non-repeated field.
            return has(field) ? (byte[]) fields.get(field).get(0) : new byte[0];
        }

        public String string(int field) {
            return new String(bytes(field), StandardCharsets.UTF_8);
        }

        public Message message(int field) {
            return decode(bytes(field));
        }

        /** Every value of a repeated message field. */
        public List<Message> messages(int field) {
            List<Message> messages = new ArrayList<>();
            if (has(field)) {
                for (Object value : fields.get(field)) {
                    messages.add(decode((byte[]) value));
                }
            }
            return messages;
        }
    }

    private final HttpServer server;
    private final BlockingQueue<Message> payloads = new LinkedBlockingQueue<>();

    /**
     * @param port loopback port, 0 for any free one
     */
    public ReportServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        ReportServer reportServer = new ReportServer(Integer.parseInt(args[0]));
        reportServer.start();
        System.out.println("Report server on http://127.0.0.1:" + reportServer.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The next payload received, waiting up to timeoutMillis; null if none came. */
    public Message take(long timeoutMillis) throws InterruptedException {
        return payloads.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 405;
        if ("POST".equals(exchange.getRequestMethod())) {
            try {
                Message payload = Message.decode(readAll(exchange.getRequestBody()));
                payloads.add(payload);
                System.out.println("Report server: payload with fields " + payload.fields.keySet());
                status = 200;
            } catch (RuntimeException e) {
                status = 400;
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
