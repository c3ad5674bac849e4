/*
 * Sends JSON requests to the backend and turns the replies into Response objects. send reads the
 * server URL and the stored access token, runs execute on a new thread, and posts the Response
 * back to the main looper. The public calls each build a body, choose a method and path, and
 * reduce the Response to a boolean for their Callback. submitDiet first loads the sensor records
 * that span the diet days, groups them per day into GoalHolders, and uploads them under the device
 * token.
 */
package uk.co.alverix.lys.backend;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.auth.Auth0Manager;
import uk.co.alverix.lys.backend.requests.PostSensorDataRequest;
import uk.co.alverix.lys.backend.responses.GetUserKeyResponse;
import uk.co.alverix.lys.domain.DaySchedule;
import uk.co.alverix.lys.domain.GoalHolder;
import uk.co.alverix.lys.domain.SleepRecord;
import uk.co.alverix.lys.domain.UserProfile;
import uk.co.alverix.lys.helpers.DietNudgeHelper;
import uk.co.alverix.lys.utils.AppLogger;
import uk.co.alverix.lys.utils.LYSApplication;

/**
 * Client of the LYS backend, which also serves the sign-in calls of Auth0Manager. The server
 * address is the "server_url" preference of the "backend" preferences, by default
 * R.string.backend_server_url. Requests run on a worker thread and callbacks on the main thread.
 */
public class BackendClient {
    private static final String TAG = BackendClient.class.getSimpleName();
    public static final String PREFERENCES = "backend";
    public static final String SERVER_URL_KEY = "server_url";
    /**
     * The timeout applies to connecting and to reading separately, so one request can wait up to
     * 30 seconds.
     */
    private static final int TIMEOUT_MS = 15000;

    public interface Callback {
        void onComplete(boolean success);
    }

    public interface ResponseCallback {
        void onResponse(Response response);
    }

    /**
     * Status code and body of a reply; the code is 0 when the server could not be reached.
     */
    public static class Response {
        private final int code;
        private final String body;

        Response(int code, String body) {
            this.code = code;
            this.body = body;
        }

        public boolean isSuccessful() {
            // Code 0 from a failed connection is outside 200 to 299, so it counts as a failure.
            return code >= 200 && code < 300;
        }

        public JsonObject getJson() {
            // Throws when the body is not a JSON object; the callers here parse only after
            // isSuccessful.
            return JsonParser.parseString(body).getAsJsonObject();
        }
    }

    public static void deleteAccount(Context context, Callback callback) {
        send(context, "DELETE", "/user", null,
                response -> callback.onComplete(response.isSuccessful()));
    }

    /**
     * Succeeds when the backend knows the code and hands out a device key for it.
     */
    public static void redeemDietCode(Context context, String code, Callback callback) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        send(context, "POST", "/diet-codes", body.toString(), response -> {
            GetUserKeyResponse key = response.isSuccessful()
                    ? new Gson().fromJson(response.getJson(), GetUserKeyResponse.class) : null;
            // A 2xx reply without a SAS token still completes with false.
            callback.onComplete(key != null && key.getSasToken() != null);
        });
    }

    /**
     * Uploads the records of every diet day with that day's schedule and answers, and the diet
     * onboarding questionnaire once, under the device token (the redeemed diet code).
     */
    public static void submitDiet(Context context, Callback callback) {
        final List<DaySchedule> days = DietNudgeHelper.getDietDays(context);
        final UserProfile questions = LYSApplication.getDataStore().getPendingUpload();
        final String deviceToken = LYSApplication.getDataStore().getSettings().getDeviceToken();
        // Needs at least one diet day; an empty list throws IndexOutOfBoundsException here. The
        // query runs from the first day's start to the start of the day after the last.
        final long start = days.get(0).getBaseCalendar().getTimeInMillis();
        Calendar end = days.get(days.size() - 1).getBaseCalendar();
        end.add(Calendar.DAY_OF_MONTH, 1);

        LYSApplication.getDataStore().loadSensorRecords(start, end.getTimeInMillis(), (from, records) -> {
            List<GoalHolder> holders = new ArrayList<>();
            for (DaySchedule day : days) {
                Calendar dayEnd = day.getBaseCalendar();
                dayEnd.add(Calendar.DAY_OF_MONTH, 1);
                long dayStart = day.getBaseCalendar().getTimeInMillis();
                for (SleepRecord record : records) {
                    // Each day takes records in [dayStart, dayEnd), so a record stamped exactly at
                    // the next midnight belongs to the next day.
                    if (record.getTimestamp() >= dayStart && record.getTimestamp() < dayEnd.getTimeInMillis()) {
                        // Only the first holder built carries the questionnaire, so it is uploaded
                        // once; it is null when nothing is pending.
                        holders.add(new GoalHolder(record, day, holders.isEmpty() ? questions : null));
                    }
                }
            }
            String path;
            try {
                // The token is URL-encoded so its characters stay within one path segment. UTF-8
                // is always supported, so the catch is not expected to run.
                path = "/diets/" + URLEncoder.encode(deviceToken, "UTF-8");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            send(context, "POST", path, new Gson().toJson(new PostSensorDataRequest(holders)), response -> {
                // With no pending questionnaire, only the callback runs.
                if (response.isSuccessful() && questions != null) {
                    // Uploaded, so getPendingUpload no longer returns it
                    questions.markSyncPending(true);
                    LYSApplication.getDataStore().saveTask(questions);
                }
                callback.onComplete(response.isSuccessful());
            });
        });
    }

    /**
     * Sends a request with the signed-in user's token on a worker thread and hands the reply to
     * the callback on the main thread.
     *
     * @param body JSON text, or null for none
     */
    public static void send(Context context, String method, String path, String body, ResponseCallback callback) {
        // Both the URL and the token are read on the calling thread, before the worker starts.
        final String url = getServerUrl(context) + path;
        final String token = Auth0Manager.getAccessToken(context);
        // Each call starts its own thread, so replies to separate calls can arrive in any order.
        new Thread(() -> {
            final Response response = execute(method, url, token, body);
            // The Handler is created on the worker but bound to the main looper, so callbacks can
            // touch views.
            new Handler(Looper.getMainLooper()).post(() -> callback.onResponse(response));
        }).start();
    }

    private static String getServerUrl(Context context) {
        // A stored server_url overrides the built-in R.string.backend_server_url.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(SERVER_URL_KEY, context.getString(R.string.backend_server_url));
    }

    private static Response execute(String method, String url, String token, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // When no token is stored, no Authorization header is sent.
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            // A null body, as in deleteAccount, writes nothing and sends no Content-Type.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Replies of 400 and above come on the error stream, which can be null; read turns
            // null into "".
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new Response(code, read(in));
        } catch (IOException e) {
            AppLogger.logWarning(TAG, method + " " + url + " failed: " + e.getMessage());
            return new Response(0, null);
        } finally {
            // Runs on success and failure alike, releasing the connection after the body has been
            // read.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // try-with-resources closes the reply stream once it has been read to the end.
        try (InputStream stream = in) {
            while ((count = stream.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        // The bytes are decoded as UTF-8 only after all have been read, so a character split
        // across two reads stays whole.
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
