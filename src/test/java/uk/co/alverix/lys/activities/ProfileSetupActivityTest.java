/*
 * Runs ProfileSetupActivity against an AccountServer on a local port, after the @Before step signs
 * up and logs in through Auth0Manager. The gender, age range and chronotype tab rows are tapped by
 * index. The tests then check the choices held in the Realm repository, the metadata the server
 * received for the account, and which screen follows, in both the onboarding and the standalone
 * entry. Server replies arrive asynchronously, so await polls while idling the main looper.
 */
package uk.co.alverix.lys.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.AccountServer;
import uk.co.alverix.lys.R;
import uk.co.alverix.lys.auth.Auth0Manager;
import uk.co.alverix.lys.backend.BackendClient;
import uk.co.alverix.lys.domain.Settings;
import uk.co.alverix.lys.storage.realm.RealmRepository;
import uk.co.alverix.lys.utils.LYSApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileSetupActivityTest {
    /**
     * One account email is used for sign-up and login and as the key when reading back the
     * server's metadata.
     */
    private static final String EMAIL = "ann@example.com";
    private AccountServer server;

    @Before
    public void signIn() throws Exception {
        // Port 0 lets the server take any free port. Writing that URL into BackendClient's
        // preferences with commit, which writes synchronously, points the client at this server
        // before sign-up starts.
        server = new AccountServer(0);
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(BackendClient.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(BackendClient.SERVER_URL_KEY, "http://127.0.0.1:" + server.getPort()).commit();
        // One flag per step is set by the success callbacks, and a failure callback fails the
        // test. Sign-up is awaited before login starts, because login uses the account it creates.
        boolean[] done = new boolean[2];
        Auth0Manager.signUp(EMAIL, "secret12", "Ann", new Auth0Manager.ActionCallback() {
            public void onSuccess() { done[0] = true; }
            public void onFailure() { fail("sign up"); }
        });
        await(() -> done[0]);
        Auth0Manager.login(context, EMAIL, "secret12", new Auth0Manager.CompletionCallback() {
            public void onSuccess() { done[1] = true; }
            public void onFailure() { fail("login"); }
        });
        await(() -> done[1]);
    }

    /**
     * Stops the server after each test, so the next test starts a new one.
     */
    @After
    public void stopServer() {
        server.stop();
    }

    /** In setup: the three choices are stored and sent, then the first goal explanation opens. */
    @Test
    public void setupStoresAndSendsChoicesThenExplainsGoals() throws Exception {
        // The isPartOfSetup extra selects the onboarding flow, which shows six progress circles
        // and goes on to the goal explanations instead of finishing.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileSetupActivity.class)
                .putExtra("isPartOfSetup", true);
        ProfileSetupActivity activity = Robolectric.buildActivity(ProfileSetupActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressCirclesLayout).getVisibility());
        assertEquals(6, ((ViewGroup) activity.findViewById(R.id.progress_circle_container)).getChildCount());
        // Both rows open with their first tab selected and the indicator under it.
        assertTabsSideBySide(activity, R.id.gender_hsv, 0);
        assertTabsSideBySide(activity, R.id.age_hsv, 0);

        // Indexes 1, 2 and 1 are stored locally as FEMALE, THREE and EVENING, and are sent to the
        // server as the integers 1, 2 and 1.
        tapTab(activity, R.id.gender_hsv, 1);
        tapTab(activity, R.id.age_hsv, 2);
        tapTab(activity, R.id.circadian_hsv, 1);
        activity.findViewById(R.id.go_btn).performClick();

        Settings stored = new RealmRepository().getSettings();
        assertEquals(Settings.Gender.FEMALE, stored.getGender());
        assertEquals(Settings.AgeRange.THREE, stored.getAgeRange());
        assertEquals(Settings.Chronotype.EVENING, stored.getChronotype());
        // The metadata reaches the server asynchronously, so the test waits until it appears for
        // this email.
        await(() -> server.getMetadata(EMAIL) != null);
        JsonObject sent = server.getMetadata(EMAIL);
        assertEquals(1, sent.get("gender").getAsInt());
        assertEquals(2, sent.get("ageRange").getAsInt());
        assertEquals(1, sent.get("chronotype").getAsInt());

        // goalType 0 selects the first explanation, and the setup activity stays open beneath it.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GoalExplanationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("goalType", -1));
        assertFalse(activity.isFinishing());
    }

    /** From the menu in the demo: the choice is sent but kept only locally in LYS mode; it finishes. */
    @Test
    public void standaloneInDemoSendsAndFinishes() throws Exception {
        // DEMO mode and an EVENING chronotype are stored before launch, so the circadian row opens
        // with tab 1 selected. Without the setup extra, the progress circles are gone.
        LYSApplication.setSensorMode(Settings.AppVariant.DEMO);
        LYSApplication.getDataStore().getSettings().setChronotype(Settings.Chronotype.EVENING);
        ProfileSetupActivity activity = Robolectric.setupActivity(ProfileSetupActivity.class);
        assertTabsSideBySide(activity, R.id.circadian_hsv, 1);
        assertEquals(View.GONE, activity.findViewById(R.id.progressCirclesLayout).getVisibility());

        // Gender tab 1 is sent as 1, while the Realm settings read MALE afterwards.
        tapTab(activity, R.id.gender_hsv, 1);
        activity.findViewById(R.id.go_btn).performClick();

        await(() -> server.getMetadata(EMAIL) != null);
        assertEquals(1, server.getMetadata(EMAIL).get("gender").getAsInt());
        assertEquals(Settings.Gender.MALE, new RealmRepository().getSettings().getGender());
        // Standalone use finishes without starting another screen.
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Taps a tab; the view's first child is the sliding indicator, the tabs follow. */
    private static void tapTab(ProfileSetupActivity activity, int viewId, int index) {
        ((ViewGroup) activity.findViewById(viewId)).getChildAt(index + 1).performClick();
    }

    /** Tab i starts at i × width / n inside the padding; the indicator lies under the selected tab. */
    private static void assertTabsSideBySide(ProfileSetupActivity activity, int viewId, int selected) {
        ViewGroup row = activity.findViewById(viewId);
        // Child 0 is the indicator, so the tab count is one less than the children. For example, a
        // 300-pixel row with three tabs gives tabWidth 100 and places tab 2 at paddingLeft + 200;
        // integer division drops any remainder.
        int tabs = row.getChildCount() - 1;
        int tabWidth = row.getWidth() / tabs;
        for (int i = 0; i < tabs; i++)
            assertEquals(row.getPaddingLeft() + i * tabWidth, row.getChildAt(i + 1).getLeft());
        assertEquals(row.getPaddingLeft() + selected * tabWidth, row.getChildAt(0).getLeft());
    }

    /**
     * Checks up to 500 times, idling the main looper and sleeping 10 ms between checks, which caps
     * the wait near five seconds. Posted callbacks run each round, and the final assertTrue fails
     * the test if the condition never held.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
