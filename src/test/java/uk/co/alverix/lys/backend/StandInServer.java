package uk.co.alverix.lys.backend;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import standin.AccountServer;
import uk.co.alverix.lys.auth.Auth0Manager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the account stand-in on a free loopback port for a test, points the app's server setting
 * at it, and waits for replies, which reach the main looper from worker threads.
 */
public final class StandInServer {
    public static final String DIET_CODE = "LYS-DIET-7";

    public static AccountServer start() throws IOException {
        AccountServer server = new AccountServer(0, DIET_CODE);
        server.start();
        RuntimeEnvironment.getApplication()
                .getSharedPreferences(BackendClient.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(BackendClient.SERVER_URL_KEY, "http://127.0.0.1:" + server.getPort())
                .commit();
        return server;
    }

    /**
     * Creates the account on the server and signs in with it, as SignInActivity does.
     */
    public static void signIn(AccountServer server, String email, String password, String name) {
        server.addAccount(email, password, name);
        Context context = RuntimeEnvironment.getApplication();
        Auth0Manager.login(context, email, password, new Auth0Manager.CompletionCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure() {
                fail("sign in failed");
            }
        });
        waitFor(() -> Auth0Manager.isLoggedIn(context));
    }

    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Waits for the given activity (or the one its server reply leads to) to start another.
     *
     * @return the started intent with its request code (-1 for a plain start); the record of
     * started activities is cleared, so the next call sees only later starts
     */
    public static ShadowActivity.IntentForResult nextStarted(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).clearNextStartedActivities();
        return started;
    }
}
