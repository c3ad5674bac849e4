/*
 * Wraps the account endpoints of the backend: login, sign-up, password reset and metadata updates
 * each send one JSON POST through BackendClient.send. Login, sign-up and password reset report
 * their result through a callback. A successful login stores the access token in private shared
 * preferences, and logout removes it. isLoggedIn, getAccessToken and BackendClient's Authorization
 * header all read that stored token.
 */
package uk.co.alverix.lys.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;

import uk.co.alverix.lys.backend.BackendClient;
import uk.co.alverix.lys.domain.Settings;
import uk.co.alverix.lys.utils.AppLogger;
import uk.co.alverix.lys.utils.LYSApplication;

/**
 * Signs users up and in with the sign-in service (reached through BackendClient) and keeps the
 * access token of the signed-in user. Every callback runs on the main thread.
 */
public class Auth0Manager {
    private static final String TAG = Auth0Manager.class.getSimpleName();
    private static final String PREFERENCES = "auth0";
    /**
     * The single key in these preferences, read by getAccessToken and written by login and logout.
     */
    private static final String ACCESS_TOKEN_KEY = "access_token";

    public interface CompletionCallback {
        void onSuccess();

        void onFailure();
    }

    public interface ActionCallback {
        void onSuccess();

        void onFailure();
    }

    public interface ResetPasswordCallback {
        /**
         * success is true with a null error, or false with an exception.
         */
        void onResult(Boolean success, Throwable error);
    }

    public static boolean isLoggedIn(Context context) {
        // Only checks that a token is stored; nothing here checks whether the server still accepts
        // it.
        return getAccessToken(context) != null;
    }

    /**
     * @return the token of the signed-in user, or null when nobody is signed in
     */
    public static String getAccessToken(Context context) {
        return preferences(context).getString(ACCESS_TOKEN_KEY, null);
    }

    /**
     * On success stores the token, and the account's name and email in Settings (name and
     * surname).
     */
    public static void login(Context context, String email, String password, CompletionCallback callback) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", password);
        BackendClient.send(context, "POST", "/oauth/token", body.toString(), response -> {
            // A failed login stores nothing and keeps any previous token. This includes an
            // unreachable server, which gives code 0.
            if (!response.isSuccessful()) {
                callback.onFailure();
                return;
            }
            JsonObject account = response.getJson();
            // apply updates the in-memory preferences at once, so isLoggedIn is already true when
            // onSuccess runs; the disk write happens in the background.
            preferences(context).edit()
                    .putString(ACCESS_TOKEN_KEY, account.get("access_token").getAsString())
                    .apply();
            // Only the name and email are changed on the loaded Settings before it is saved.
            Settings settings = LYSApplication.getDataStore().getSettings();
            settings.setName(account.get("name").getAsString());
            settings.setEmail(account.get("email").getAsString());
            LYSApplication.getDataStore().saveSettings(settings);
            callback.onSuccess();
        });
    }

    public static void signUp(String email, String password, String name, ActionCallback callback) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", password);
        body.addProperty("name", name);
        // There is no Context parameter, so the application context supplies the server URL and
        // any stored token.
        BackendClient.send(LYSApplication.getContext(), "POST", "/signup", body.toString(), response -> {
            // Sign-up stores no token; the user is signed in only by a later login.
            if (response.isSuccessful()) {
                callback.onSuccess();
            } else {
                callback.onFailure();
            }
        });
    }

    /**
     * Asks the service to send a password reset email; an unknown email fails.
     */
    public static void resetPassword(String email, ResetPasswordCallback callback) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        BackendClient.send(LYSApplication.getContext(), "POST", "/password-reset", body.toString(), response -> {
            if (response.isSuccessful()) {
                callback.onResult(true, null);
            } else {
                // The error is built here and carries no detail from the server's reply.
                callback.onResult(false, new IllegalStateException("Password reset refused"));
            }
        });
    }

    public static void logout(Context context) {
        // Only the token is removed; the name and email saved in Settings at login stay.
        preferences(context).edit().remove(ACCESS_TOKEN_KEY).apply();
    }

    /**
     * Stores the profile answers and light goals with the signed-in account.
     */
    public static void updateUserMetadata(Context context, Settings settings) {
        JsonObject body = new JsonObject();
        // Each profile answer is sent as its getValue() result, and the goals are sent as minute
        // counts.
        body.addProperty("gender", settings.getGender().getValue());
        body.addProperty("ageRange", settings.getAgeRange().getValue());
        body.addProperty("chronotype", settings.getChronotype().getValue());
        body.addProperty("morningGoalMinutes", settings.getMorningGoalMinutes());
        body.addProperty("dayGoalMinutes", settings.getDayGoalMinutes());
        body.addProperty("nightGoalMinutes", settings.getNightGoalMinutes());
        BackendClient.send(context, "POST", "/user/metadata", body.toString(), response -> {
            // Failure is only logged; no callback reports the outcome to the caller.
            if (!response.isSuccessful()) {
                AppLogger.logWarning(TAG, "User metadata not updated");
            }
        });
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
